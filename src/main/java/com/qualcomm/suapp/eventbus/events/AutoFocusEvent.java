package com.qualcomm.suapp.eventbus.events;

/**
 * Tells that the auto focus of the target tab was toggled, so its icon is refreshed. It does not
 * extend TabMenuEvent: the tab menu subscribers would get it too and toggle again.
 */
public class AutoFocusEvent {

	private TabMenuEvent.Option option;

	private String target;

	public TabMenuEvent.Option getOption() {
		return option;
	}

	public void setOption(TabMenuEvent.Option option) {
		this.option = option;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}
}
