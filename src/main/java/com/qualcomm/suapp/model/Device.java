/*
 * Holds the id, product, model and name strings of a device plus a fastboot flag, all set through
 * setters after the no-argument construction. Equality depends on the id alone, and toString
 * prints the four strings in a fixed labelled layout.
 */
package com.qualcomm.suapp.model;

import com.google.common.base.Strings;

/**
 * It represents the information of the device.
 * 
 */
public class Device {

	private String deviceId;
	private String deviceProduct;
	private String deviceModel;
	private String deviceName;

	/**
	 * False until setFastboot changes it.
	 */
	private boolean isFastboot = false;

	public String getDeviceId() {
		return deviceId;
	}

	public String getDeviceProduct() {
		return deviceProduct;
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setDeviceProduct(String deviceProduct) {
		this.deviceProduct = deviceProduct;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public boolean isFastboot() {
		return isFastboot;
	}

	public void setFastboot(boolean isFastboot) {
		this.isFastboot = isFastboot;
	}

	/**
	 * Two devices are equal when their ids match; name, model, product and the fastboot flag are
	 * ignored. A null or non-Device argument gives false.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Device) {
			Device toCompare = (Device) obj;
			return this.deviceId.equals(toCompare.getDeviceId());
		}
		return false;
	}

	@Override
	public String toString() {
		// Null fields print as empty brackets, e.g. id [abc] name [] model [] product [].
		return "".concat("id [" + Strings.nullToEmpty(this.deviceId) + "] ")
				.concat("name [" + Strings.nullToEmpty(this.deviceName) + "] ")
				.concat("model [" + Strings.nullToEmpty(this.deviceModel) + "] ")
				.concat("product [" + Strings.nullToEmpty(this.deviceProduct) + "]");
	}
}
