package com.qualcomm.suapp.eventbus.events;

/**
 * Event is called when systrace process is cancelled
 * 
 */
public class SystraceCancelEvent {
	// This class does not need any support at the moment
}
