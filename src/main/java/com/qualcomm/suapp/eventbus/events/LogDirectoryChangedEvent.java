package com.qualcomm.suapp.eventbus.events;

/**
 * The class deals with fire events on user selects the different workspace
 * directory and click for Apply
 * 
 */
public class LogDirectoryChangedEvent {
	// This class does nothing to do.
}
