package com.qualcomm.suapp.eventbus.events;

/**
 * Event is called when device is disconnected
 * 
 */
public class SystraceDeviceDisconnectedEvent {
	// This class does not need any support at the moment
}
