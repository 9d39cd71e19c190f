package com.qualcomm.suapp.eventbus.events;

import java.util.List;

/**
 * Lines to print in the workspace list, given as one message or as a list.
 */
public class WorkspaceEvent {

	private String message;

	private List<String> messages;

	public WorkspaceEvent(String message) {
		this.message = message;
	}

	public WorkspaceEvent(List<String> messages) {
		this.messages = messages;
	}

	public String getMessage() {
		return message;
	}

	public List<String> getMessages() {
		return messages;
	}
}
