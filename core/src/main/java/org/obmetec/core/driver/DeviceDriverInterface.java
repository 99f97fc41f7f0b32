package org.obmetec.core.driver;

import java.io.IOException;
import java.util.List;

import org.obmetec.core.measurement.ChannelIdentifier;
import org.obmetec.core.measurement.Measurement;

/**
 * A device driver, registered as an OSGi service and found by the driver manager under its driver
 * ID.
 */
public interface DeviceDriverInterface {

	String getDriverID();

	List<String> getSupportedOperations();

	void configureInterface(String iface, String configStr) throws NoSuchInterfaceException, IOException;

	List<DeviceURI> getDeviceList(BusURI url) throws MethodNotImplementedException, IOException;

	List<ChannelInformation> getDeviceChannels(DeviceURI url) throws MethodNotImplementedException, IOException;

	/**
	 * Reads the channels and answers through the callback, with the handle it was given.
	 */
	void readDeviceAsync(DeviceURI url, List<ChannelIdentifier> channels, DataReceivedListener callback,
			Object handle) throws MethodNotImplementedException;

	List<Measurement> readDeviceSync(DeviceURI url, List<ChannelIdentifier> channels)
			throws MethodNotImplementedException, IOException;

	void writeChannel(DeviceURI url, ChannelIdentifier channel, double value)
			throws MethodNotImplementedException, IOException;
}
