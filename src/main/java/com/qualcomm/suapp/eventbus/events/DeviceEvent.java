package com.qualcomm.suapp.eventbus.events;

import com.qualcomm.suapp.model.Device;

/**
 * The class deals with fire events on detection device is ready or not
 * 
 */
public class DeviceEvent {

	/**
	 * FASTBOOT is a status of its own rather than a flag on CONNECTED.
	 */
	public enum ConnectionStatus {
		CONNECTED, OFFLINE, DISCONNECTED, FASTBOOT;
	}

	private Device device;

	private ConnectionStatus connected;

	/**
	 * Any device may be paired with any status; neither argument is checked for null.
	 */
	public DeviceEvent(Device device, ConnectionStatus connected) {
		this.device = device;
		this.connected = connected;
	}
	
	public ConnectionStatus getConnectionStatus() {
		return connected;
	}
	
	public Device getDevice() {
		return device;
	}
}
