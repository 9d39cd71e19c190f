/*
 * Event carrying one QuickViewUpdateEnum value, REFRESH_POSITION or CHANGE_POSITION, fixed when
 * created.
 */
package com.qualcomm.suapp.eventbus.events;

public class QuickViewUpdateEvent {
	
	private QuickViewUpdateEnum type;
	
	public QuickViewUpdateEvent(QuickViewUpdateEnum type) {
		this.type = type;
	}
	
	public QuickViewUpdateEnum getType() {
		return type;
	}

	public enum QuickViewUpdateEnum {
		REFRESH_POSITION,
		CHANGE_POSITION;
	}
}
