/*
 * Event carrying whether the top split pane is COLLAPSED or EXPANDED, fixed at construction.
 */
package com.qualcomm.suapp.eventbus.events;

public class TopSplitPanePositionEvent {

	public enum EventType {
		COLLAPSED, EXPANDED
	}

	private EventType type;

	public TopSplitPanePositionEvent(EventType type) {
		this.type = type;
	}

	public EventType getType() {
		return type;
	}

}
