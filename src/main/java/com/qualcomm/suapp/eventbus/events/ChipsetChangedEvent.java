/*
 * Event pairing a version name with a chipset name, both fixed at construction with no setters,
 * and either may be null.
 */
package com.qualcomm.suapp.eventbus.events;

public class ChipsetChangedEvent {

	private String versionName;

	private String chipsetName;

	public ChipsetChangedEvent(String versionName, String chipsetName) {
		this.versionName = versionName;
		this.chipsetName = chipsetName;
	}

	public String getVersionName() {
		return versionName;
	}

	public String getChipsetName() {
		return chipsetName;
	}
}
