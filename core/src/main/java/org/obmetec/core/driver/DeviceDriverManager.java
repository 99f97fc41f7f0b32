/*
 * Reaches drivers by URI. Drivers are added and removed with registerDriver and unregisterDriver,
 * and every other call takes a device or bus URI whose driver ID picks the driver.
 */
package org.obmetec.core.driver;

import java.io.IOException;
import java.util.List;

import org.obmetec.core.measurement.ChannelIdentifier;
import org.obmetec.core.measurement.Measurement;

/**
 * Hands reads, writes and queries on to the driver that a URI's driver ID names.
 */
public interface DeviceDriverManager {

	/**
	 * The ID is given here, apart from the driver's own getDriverID.
	 */
	void registerDriver(DeviceDriverInterface driver, String driverID);

	void unregisterDriver(DeviceDriverInterface driver);

	void readDeviceAsync(DeviceURI url, List<ChannelIdentifier> registers, DataReceivedListener callback,
			Object handle) throws NoSuchDriverException;

	void writeChannel(DeviceURI url, ChannelIdentifier register, double value)
			throws NoSuchDriverException, MethodNotImplementedException, IOException;

	/**
	 * A BusURI's driver ID is its text before the first colon.
	 */
	List<DeviceURI> getConnectedDevices(BusURI url)
			throws MethodNotImplementedException, NoSuchDriverException, IOException;

	List<ChannelInformation> getDeviceChannels(DeviceURI url)
			throws MethodNotImplementedException, NoSuchDriverException, IOException;

	List<Measurement> readDeviceSync(DeviceURI url, List<ChannelIdentifier> channels)
			throws MethodNotImplementedException, IOException;
}
