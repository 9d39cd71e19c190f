package com.qualcomm.suapp.eventbus.events;

/**
 * A class to register when user has changed the workspace directory.
 * 
 */
public class CleanWorkspaceEvent {
	// This class does not need any support at the moment
}
