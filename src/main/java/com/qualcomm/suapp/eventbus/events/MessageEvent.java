package com.qualcomm.suapp.eventbus.events;

/**
 * The class deals with GUI messages, this is a common class for all events by
 * just passing different message will reused for all events
 * 
 */
public class MessageEvent {

	/**
	 * Fields a constructor does not set stay null; only the message and colour have setters, so
	 * the log text is fixed at construction.
	 */
	private String mMessage, mLogMessage, mColor;

	public MessageEvent() {}

	/**
	 * This function sets message to be displayed in GUI
	 * 
	 * @param msg
	 */
	public MessageEvent(String msg) {
		mMessage = msg;
	}

	/**
	 * This function sets message and colour to be displayed in GUI
	 * 
	 * @param msg
	 * @param color
	 */
	public MessageEvent(String msg, String color) {
		mMessage = msg;
		mColor = color;
	}

	/**
	 * This function sets message to be logged and colour to be displayed in console GUI
	 * 
	 * @param msg
	 * @param logMessage
	 * @param color
	 */
	public MessageEvent(String msg, String logMessage, String color) {
		// Mind the order: display text, then log text, then colour, whereas the two-argument form
		// takes text then colour.
		mMessage = msg;
		mColor = color;
		mLogMessage = logMessage;
	}

	/**
	 * This function will return message
	 * 
	 * @return
	 */
	public String getMessage() {
		return mMessage;
	}
	
	/**
	 * @return the log message
	 */
	public String getLogMessage() {
		return mLogMessage;
	}

	/**
	 * This function will return colour
	 * 
	 * @return
	 */
	public String getColor() {
		return mColor;
	}

	/**
	 * This function sets the message
	 * 
	 * @param message
	 */
	public void setMessage(String message) {
		mMessage = message;
	}

	/**
	 * This function sets the colour
	 * 
	 * @param color
	 */
	public void setColor(String color) {
		mColor = color;
	}
}
