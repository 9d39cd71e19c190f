package com.qualcomm.suapp.eventbus.events;

/**
 * Event is called refresh systrace dialog
 * 
 */
public class SystraceDialogEvent {
	// This class does not need any support at the moment
}
