/*
 * Keeps a table of device drivers keyed by driver ID and routes each device or bus request to the
 * driver whose ID the URI names. The nested tracker fills the table: each DeviceDriverInterface
 * service that appears is registered under its own getDriverID() and unregistered when the service
 * goes away. Every request looks up url.getDriverID(); only readDeviceAsync throws on an unknown
 * ID, while the others return null or do nothing.
 */
package org.obmetec.metering.driver.manager;

import java.io.IOException;
import java.util.Hashtable;
import java.util.List;

import org.apache.log4j.Logger;
import org.obmetec.core.driver.BusURI;
import org.obmetec.core.driver.ChannelInformation;
import org.obmetec.core.driver.DataReceivedListener;
import org.obmetec.core.driver.DeviceDriverInterface;
import org.obmetec.core.driver.DeviceDriverManager;
import org.obmetec.core.driver.DeviceURI;
import org.obmetec.core.driver.MethodNotImplementedException;
import org.obmetec.core.driver.NoSuchDriverException;
import org.obmetec.core.measurement.ChannelIdentifier;
import org.obmetec.core.measurement.Measurement;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

public class DriverManagerImpl implements DeviceDriverManager {

	private static Logger logger = Logger.getLogger(DriverManagerImpl.class);

	// Registers and unregisters drivers as DeviceDriverInterface services come and go
	class MeterDriverTracker extends ServiceTracker {

		public MeterDriverTracker(BundleContext context) {
			// A null customizer makes the tracker call its own overridden addingService and
			// removedService below.
			super(context, DeviceDriverInterface.class.getName(), null);
		}

		public Object addingService(ServiceReference reference) {
			DeviceDriverInterface driver = (DeviceDriverInterface) context
					.getService(reference);
			// The returned driver is what the tracker later passes back as the service argument of
			// removedService.
			registerDriver(driver, driver.getDriverID());
			return driver;
		}

		public void removedService(ServiceReference reference, Object service) {
			unregisterDriver((DeviceDriverInterface) service);
			// Releases the service reference obtained by getService in addingService.
			context.ungetService(reference);
		}
	}

	ServiceTracker getServiceTracker(BundleContext context) {
		return new MeterDriverTracker(context);
	}

	/**
	 * Hashtable rejects null keys, so a driver whose getDriverID() returns null makes put throw
	 * NullPointerException; a second driver with the same ID replaces the first.
	 */
	private Hashtable<String, DeviceDriverInterface> drivers = new Hashtable<String, DeviceDriverInterface>();

	public void registerDriver(DeviceDriverInterface driver, String driverID) {
		drivers.put(driverID, driver);
		logger.info("registerDriver(): registered new driver " + driverID);
	}

	public void unregisterDriver(DeviceDriverInterface driver) {

		String key = driver.getDriverID();
		// The identity check keeps a replacement safe: if driver B was registered under "x" after
		// A, removing A leaves B in place.
		if (drivers.get(key) == driver) {
			drivers.remove(key);
		} else {
			logger.info("unregisterDriver(): No such driver registered!");
		}
	}

	public void readDeviceAsync(DeviceURI url,
			List<ChannelIdentifier> registers, DataReceivedListener callback,
			Object handle) throws NoSuchDriverException {

		DeviceDriverInterface driver = null;

		String driverID = url.getDriverID();

		driver = drivers.get(driverID);
		if (driver != null) {
			try {
				driver.readDeviceAsync(url, registers, callback, handle);
			} catch (MethodNotImplementedException e) {
				throw new NoSuchDriverException(driverID
						+ " does not support this operation!");
			}
		} else {
			throw new NoSuchDriverException(driverID);
		}
	}

	public void writeChannel(DeviceURI url, ChannelIdentifier register,
			double value) throws NoSuchDriverException,
			MethodNotImplementedException, IOException {

		DeviceDriverInterface driver = null;

		String driverID = url.getDriverID();

		driver = drivers.get(driverID);
		// An unknown driver ID makes the write a silent no-op.
		if (driver != null) {
			driver.writeChannel(url, register, value);
		}
	}

	@Override
	public List<DeviceURI> getConnectedDevices(BusURI url)
			throws MethodNotImplementedException, NoSuchDriverException,
			IOException {

		List<DeviceURI> toReturn = null;
		DeviceDriverInterface driver = null;

		String driverID = url.getDriverID();

		driver = drivers.get(driverID);
		// Without a matching driver the method returns null rather than an empty list.
		if (driver != null) {
			toReturn = driver.getDeviceList(url);
		}

		return toReturn;
	}

	@Override
	public List<ChannelInformation> getDeviceChannels(DeviceURI url)
			throws MethodNotImplementedException, NoSuchDriverException,
			IOException {
		List<ChannelInformation> toReturn = null;
		DeviceDriverInterface driver = null;

		String driverID = url.getDriverID();

		driver = drivers.get(driverID);
		if (driver != null) {
			toReturn = driver.getDeviceChannels(url);
		}

		return toReturn;
	}

	@Override
	public List<Measurement> readDeviceSync(DeviceURI url,
			List<ChannelIdentifier> channels)
			throws MethodNotImplementedException, IOException {
		List<Measurement> toReturn = null;
		DeviceDriverInterface driver = null;

		String driverID = url.getDriverID();

		driver = drivers.get(driverID);
		if (driver != null) {
			toReturn = driver.readDeviceSync(url, channels);
		}

		return toReturn;
	}
}
