/*
 * A per-request token passed to the driver and handed back in the callbacks, carrying the device
 * and its storages. The volatile finished flag is set by the callback and read by the Reader loop.
 */
package org.obmetec.core.collector;

import java.util.List;

import org.obmetec.core.datamanager.DataStorage;
import org.obmetec.core.datamanager.config.DeviceConfiguration;

class ReaderHandle {
	volatile boolean finished = false;

	private List<DataStorage> storages;
	private DeviceConfiguration device;

	public ReaderHandle(DeviceConfiguration device, List<DataStorage> storages) {
		this.device = device;
		this.storages = storages;
	}

	public boolean isFinished() {
		return finished;
	}

	public List<DataStorage> getStorages() {
		return storages;
	}

	public DeviceConfiguration getDevice() {
		return device;
	}
}
