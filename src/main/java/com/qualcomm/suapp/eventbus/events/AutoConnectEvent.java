/*
 * Event holding a changeable fastboot flag and an AutoConnectType of REBOOT or FASTBOOT; the two
 * are set independently and never checked against each other.
 */
package com.qualcomm.suapp.eventbus.events;

public class AutoConnectEvent {
	public enum AutoConnectType {
		REBOOT, FASTBOOT
	}

	private boolean isFastboot;

	private AutoConnectType type;

	public AutoConnectEvent(boolean isFastboot, AutoConnectType type) {
		this.isFastboot = isFastboot;
		this.type = type;
	}

	public boolean isFastboot() {
		return isFastboot;
	}

	public void setFastboot(boolean isFastboot) {
		this.isFastboot = isFastboot;
	}

	public AutoConnectType getAutoConnectType() {
		return type;
	}
}
