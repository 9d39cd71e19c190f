package com.qualcomm.suapp.eventbus.events;

/**
 * A class to let other panels of the application know that the command
 * execution has started or finished.
 * 
 */
public class CommandExecutionEvent {

	private boolean started;

	/**
	 * True when a command run starts and false when it ends; setStarted lets one instance be
	 * reused.
	 */
	public CommandExecutionEvent(boolean isStarted) {
		this.started = isStarted;
	}

	public boolean isStarted() {
		return started;
	}

	public void setStarted(boolean isStarted) {
		this.started = isStarted;
	}
}
