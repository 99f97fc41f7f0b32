/*
 * Per-device scheduling state for a Reader: the time and handle of the most recent read request. A
 * null time means the device has never been requested, so the Reader reads it on its next pass.
 */
package org.obmetec.core.collector;

import org.obmetec.core.datamanager.config.DeviceConfiguration;

public class DeviceSamplingInfo {
	private Long lastRequestTime = null;
	private ReaderHandle lastRequestHandle = null;

	private DeviceConfiguration deviceConfig;

	public DeviceSamplingInfo(DeviceConfiguration deviceConfig) {
		this.deviceConfig = deviceConfig;
	}

	public Long getLastRequestTime() {
		return lastRequestTime;
	}

	public void setLastRequestTime(Long lastRequestTime) {
		this.lastRequestTime = lastRequestTime;
	}

	public ReaderHandle getLastRequestHandle() {
		return lastRequestHandle;
	}

	public void setLastRequestHandle(ReaderHandle lastRequestHandle) {
		this.lastRequestHandle = lastRequestHandle;
	}

	public DeviceConfiguration getDeviceConfig() {
		return deviceConfig;
	}

}
