/*
 * Event bundling a list of QuickCommands with a save-log flag and a running time kept as a string,
 * all fixed at construction.
 */
package com.qualcomm.suapp.eventbus.events;

import com.qualcomm.suapp.model.QuickCommands;

import java.util.List;

public class SelectedQuickCommandsEvent {

	/**
	 * The list is stored as passed, so later changes by the sender show through the getter.
	 */
	private List<QuickCommands> selectedCommands;
	private boolean isSaveLog;
	private String runningTime;
	
	public SelectedQuickCommandsEvent(List<QuickCommands> selectedCommands, boolean isSaveLog, String runningTime) {
		this.selectedCommands = selectedCommands;
		this.isSaveLog = isSaveLog;
		this.runningTime = runningTime;
	}
	
	public List<QuickCommands> getSelectedCommands() {
		return selectedCommands;
	}
	
	public boolean isSaveLog() {
		return isSaveLog;
	}
	
	public String getRunningTime() {
		return runningTime;
	}
}
