/*
 * Event object holding one flag, isApplicationExit, which the no-argument constructor leaves
 * false.
 */
package com.qualcomm.suapp.eventbus;

public class StopAllQuickLoggerCommandsEvent {

	private boolean isApplicationExit = false;

	public StopAllQuickLoggerCommandsEvent() {
	}

	public StopAllQuickLoggerCommandsEvent(boolean isApplicationExit) {
		this.isApplicationExit = isApplicationExit;
	}
	
	public boolean isApplicationExit() {
		return isApplicationExit;
	}
	
}
