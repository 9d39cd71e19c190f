package com.qualcomm.suapp.eventbus.events;

/**
 * Error text for the Error tab, which shows only the latest message. An empty message clears it.
 */
public class ErrorEvent {

	private String message;

	public ErrorEvent(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
