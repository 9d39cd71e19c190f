package com.qualcomm.suapp.eventbus.events;

/**
 * Selects one of the fixed output tabs by its id.
 */
public class TopTabsEvent {

	private String tabId;

	public TopTabsEvent(String tabId) {
		this.tabId = tabId;
	}

	public String getTabId() {
		return tabId;
	}
}
