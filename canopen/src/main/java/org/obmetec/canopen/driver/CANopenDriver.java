package org.obmetec.canopen.driver;

import java.io.IOException;
import java.util.Hashtable;
import java.util.List;

import org.apache.log4j.Logger;
import org.obmetec.canopen.exception.NoDeviceException;
import org.obmetec.core.driver.BusURI;
import org.obmetec.core.driver.ChannelInformation;
import org.obmetec.core.driver.DataReceivedListener;
import org.obmetec.core.driver.DeviceDriverInterface;
import org.obmetec.core.driver.DeviceURI;
import org.obmetec.core.driver.MethodNotImplementedException;
import org.obmetec.core.driver.NoSuchInterfaceException;
import org.obmetec.core.measurement.ChannelIdentifier;
import org.obmetec.core.measurement.Measurement;

/**
 * Implements the core device driver interface for CANopen by keeping one CANopenConnection per
 * interface name. readDeviceAsync looks up the connection by the URI's com port, configures it on
 * first use, starts its worker thread if needed, and queues the readout. The other read, listing
 * and write operations throw MethodNotImplementedException. Configuring and reading are both
 * synchronized, so a second caller for the same interface waits and then finds the existing
 * connection instead of opening another.
 */
public class CANopenDriver implements DeviceDriverInterface
{
	private static final String DRIVER_ID = "canopen";
	private static Logger logger = Logger.getLogger(CANopenDriver.class);
	private Hashtable<String, CANopenConnection> interfaces = new Hashtable<String, CANopenConnection>();

	@Override
	public synchronized void configureInterface(String iface, String configStr)
			throws NoSuchInterfaceException, IOException
	{
		// An interface that is already configured is left as it is, and the new configStr is then
		// ignored.
		if (interfaces.get(iface) == null)
		{
			logger.debug("Configure interface: " + iface);
			try
			{
				interfaces.put(iface, new CANopenConnection(iface, configStr));
			} catch (NoDeviceException e)
			{
				logger.error(e.getMessage());
				// After the original message is logged, a missing device surfaces as
				// NoSuchInterfaceException.
				throw new NoSuchInterfaceException();
			}
		}
	}

	@Override
	public List<ChannelInformation> getDeviceChannels(DeviceURI url) throws MethodNotImplementedException, IOException
	{
		throw new MethodNotImplementedException();
	}

	@Override
	public List<DeviceURI> getDeviceList(BusURI url) throws MethodNotImplementedException, IOException
	{
		throw new MethodNotImplementedException();
	}

	@Override
	public String getDriverID()
	{
		return DRIVER_ID;
	}

	@Override
	public List<String> getSupportedOperations()
	{
		// Callers get null, not an empty list.
		return null;
	}

	@Override
	public synchronized void readDeviceAsync(DeviceURI url, List<ChannelIdentifier> channels,
			DataReceivedListener callback, Object handle)
			throws MethodNotImplementedException
	{
		CANopenConnection connection = interfaces.get(url.getComPort());
		if (connection == null)
		{
			try
			{
				// This synchronized method calls the synchronized configureInterface on the same
				// lock, which Java allows because the lock is reentrant.
				configureInterface(url.getComPort(), url.getSettings());
				connection = interfaces.get(url.getComPort());
			} catch (Exception e)
			{
				logger.error(e.getMessage());
				// The failure is reported as code 3 through the listener on a separate thread, so
				// the callback does not run inside the caller's call.
				Thread thread = new Thread(new ErrorThread(callback, handle, 3));
				thread.start();
				return;
			}
		}
		// Starts the worker only on first use, since a Thread can be started just once.
		if (!connection.isAlive())
		{
			connection.start();
		}
		connection.addReadoutTask(callback, handle, channels, url);
	}

	@Override
	public List<Measurement> readDeviceSync(DeviceURI url, List<ChannelIdentifier> channels)
			throws MethodNotImplementedException, IOException
	{
		throw new MethodNotImplementedException();
	}

	@Override
	public void writeChannel(DeviceURI url, ChannelIdentifier channel, double value)
			throws MethodNotImplementedException, IOException
	{
		throw new MethodNotImplementedException();
	}

	public void shutdown()
	{
		for (CANopenConnection connection : interfaces.values())
			connection.close();
	}

}
