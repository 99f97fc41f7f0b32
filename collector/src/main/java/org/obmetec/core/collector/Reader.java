/*
 * Polls a fixed list of devices on one thread, issues asynchronous reads through the driver
 * manager and serves as the callback for their results. On each pass a device is read if it has
 * never been requested, or if its sampling period has elapsed and its previous request is
 * finished. A ReaderHandle travels with each request. The callbacks store measurements or
 * invalidate storages, and then mark the handle finished, which allows the next request. The loop
 * sleeps 10 ms between passes and ends when finish is set, by finish(), a missing driver or an
 * unexpected exception.
 */
package org.obmetec.core.collector;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.obmetec.core.datamanager.DataStorage;
import org.obmetec.core.datamanager.config.DeviceConfiguration;
import org.obmetec.core.driver.DataReceivedListener;
import org.obmetec.core.driver.DeviceDriverManager;
import org.obmetec.core.driver.NoSuchDriverException;
import org.obmetec.core.measurement.Measurement;
import org.obmetec.core.measurement.State;

public class Reader implements Runnable, DataReceivedListener {

	private static Logger logger = Logger.getLogger(Reader.class);

	private DeviceDriverManager driverManager;
	private List<DeviceSamplingInfo> deviceSampInfo;
	/**
	 * True only while run is executing; Activator polls it to wait for shutdown.
	 */
	private volatile boolean running = false;
	private volatile boolean finish = false;
	private Configuration configuration;

	public Reader(DeviceDriverManager driverManager, Configuration configuration, List<DeviceConfiguration> devices) {
		this.driverManager = driverManager;
		this.configuration = configuration;
		deviceSampInfo = new ArrayList<DeviceSamplingInfo>(devices.size());
		for (DeviceConfiguration device : devices) {
			deviceSampInfo.add(new DeviceSamplingInfo(device));
		}
	}

	@Override
	public void run() {

		running = true;

		while (!finish) {

			for (DeviceSamplingInfo deviceInfo : deviceSampInfo) {

				DeviceConfiguration device = deviceInfo.getDeviceConfig();
				long sampleTime = System.currentTimeMillis();

				try {
					// With a 1000 ms period and a last request at 5000, nothing happens at 5800.
					// At 6000 the device is read only if the old handle is finished; until a
					// callback marks it, the device is not requested again, however long ago the
					// last request was.
					if (deviceInfo.getLastRequestTime() == null
							|| (sampleTime >= (deviceInfo.getLastRequestTime() + device.getSamplingPeriod()) && deviceInfo
									.getLastRequestHandle().finished)) {
						if (device.getUrl() != null) {
							ReaderHandle handle = new ReaderHandle(device, configuration.getStoragesForMeter(device));
							try {
								deviceInfo.setLastRequestTime(sampleTime);
								deviceInfo.setLastRequestHandle(handle);
								driverManager.readDeviceAsync(device.getUrl(), device.getChannelIdentifierList(), this, handle);
							} catch (NoSuchDriverException e) {
								logger.debug(e.getMessage());
								logger.info("Please load driver for: " + device.getUrl().toString());
								// A missing driver stops the whole reader, not just this device.
								finish = true;
							}
						}
					}
				} catch (Exception e) {
					logger.debug("Unhandled thread exception reading meter " + device.getName() + ":" + e.getMessage());
					finish = true;
					e.printStackTrace();
				}

				// Leaves the pass early so the outer loop can see finish and exit.
				if (finish) {
					break;
				}
			}

			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}

		logger.info("readout process stopped!");
		running = false;
	}

	public void finish() {
		finish = true;
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	@Override
	public void dataReceived(Object handle, List<Measurement> data) {
		insertIntoDataStore(((ReaderHandle) handle).getStorages(), data);
		((ReaderHandle) handle).finished = true;
	}

	/**
	 * Each measurement goes to the first storage whose addMeasurement returns true, and later
	 * storages are not tried. With storages A and B, a measurement A rejects is offered to B. One
	 * that neither accepts is not stored.
	 */
	private void insertIntoDataStore(List<DataStorage> dataStorages, List<Measurement> data) {
		for (Measurement msr : data) {
			for (DataStorage dataStorage : dataStorages) {
				if (dataStorage.addMeasurement(msr)) {
					break;
				}
			}
		}
	}

	@Override
	public void readoutError(Object handle, int errorCode) {
		ReaderHandle readerHandle = (ReaderHandle) handle;
		readerHandle.finished = true;
		logger.debug("Error reading device: " + readerHandle.getDevice().getUrl().toString() + " code: " + errorCode);
		for (DataStorage storage : readerHandle.getStorages()) {
			storage.setState(State.invalid);
		}
	}

}
