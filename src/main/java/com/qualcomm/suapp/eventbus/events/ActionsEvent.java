package com.qualcomm.suapp.eventbus.events;

import java.util.List;

/**
 * Content of the Actions tab: either one message, which replaces the content (an empty one clears
 * it), or a list of messages when the message is null.
 */
public class ActionsEvent {

	private String message;

	private List<String> messages;

	public ActionsEvent(String message) {
		this.message = message;
	}

	public ActionsEvent(List<String> messages) {
		this.messages = messages;
	}

	/**
	 * Used for the lists of an option or a command. No subscriber reads the flag, so the list is
	 * shown the same way as with {@link #ActionsEvent(List)}.
	 */
	public ActionsEvent(List<String> messages, boolean isOption) {
		this(messages);
	}

	public String getMessage() {
		return message;
	}

	public List<String> getMessages() {
		return messages;
	}
}
