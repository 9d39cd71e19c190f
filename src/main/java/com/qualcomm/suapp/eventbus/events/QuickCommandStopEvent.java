/*
 * Event carrying a single tab id string, fixed at construction.
 */
package com.qualcomm.suapp.eventbus.events;

public class QuickCommandStopEvent {

	private String tabId;
	
	public QuickCommandStopEvent(String tabId) {
		this.tabId = tabId; 
	}
	
	public String getTabId() {
		return tabId;
	}
}
