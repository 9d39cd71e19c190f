package com.qualcomm.suapp.eventbus.events;

/**
 * A command of the output tabs menu, aimed at the tab whose id is the target.
 */
public class TabMenuEvent {

	public enum Option {
		CLEAR, START, STOP, AUTO_FOCUS
	}

	private Option option;

	private String target;

	public Option getOption() {
		return option;
	}

	public void setOption(Option option) {
		this.option = option;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}
}
