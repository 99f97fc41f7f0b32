package org.obmetec.canopen.driver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;
import org.obmetec.canopen.exception.NoDeviceException;
import org.obmetec.canopen.exception.TimeoutException;
import org.obmetec.canopen.lib.CANopenLib;
import org.obmetec.canopen.modul.CANopenDS404Modul;
import org.obmetec.core.driver.DataReceivedListener;
import org.obmetec.core.driver.DeviceURI;
import org.obmetec.core.measurement.ChannelIdentifier;
import org.obmetec.core.measurement.Measurement;
import org.obmetec.core.measurement.Unit;

/**
 * Owns one CAN interface and runs as a worker thread that serves queued readout requests. The
 * constructor connects the CANopenLib at once. addReadoutTask enqueues a request from any thread,
 * and run takes requests in order, creates one CANopenDS404Modul per module address on first use,
 * reads each requested channel, and reports the values or an error code through the request's
 * listener. close shuts the library and clears the running flag, which ends the loop at its next
 * check.
 */
public class CANopenConnection extends Thread
{
	private class MeterReadoutTask
	{
		public DataReceivedListener callback;
		public Object callbackHandle;
		public List<ChannelIdentifier> channels;
		public DeviceURI url;

		public MeterReadoutTask(DataReceivedListener callback,
				Object callbackHandle, List<ChannelIdentifier> channels,
				DeviceURI url)
		{
			this.callback = callback;
			this.callbackHandle = callbackHandle;
			this.channels = channels;
			this.url = url;
		}
	}
	
	/**
	 * Declared volatile so that the value written by close on another thread is seen by the loop
	 * in run.
	 */
	volatile boolean running = false;
	CANopenLib lib = new CANopenLib();
	/**
	 * Module objects keyed by address are created on first request and reused, and only run
	 * touches them.
	 */
	Hashtable<Integer, CANopenDS404Modul> moduls = new Hashtable<Integer, CANopenDS404Modul>();

	private static Logger logger = Logger.getLogger(CANopenConnection.class);

	private BlockingQueue<MeterReadoutTask> readoutTaskQueue = new LinkedBlockingQueue<MeterReadoutTask>();

	public CANopenConnection(String iface, String configStr) throws IOException, NoDeviceException
	{
		// Open connection
		logger.debug("Try to connect to " + iface + "...");
		lib.connect(iface);
		logger.debug("Succesfully connected to " + iface);
	}

	@Override
	public void run()
	{
		running = true;
		while (running)
		{
			try
			{
				// Polls instead of blocking, so the loop rechecks running on each pass; take below
				// won't wait, because only this thread removes entries.
				if (!readoutTaskQueue.isEmpty())
				{
					MeterReadoutTask task = readoutTaskQueue.take();

					List<Measurement> data = new ArrayList<Measurement>();
					
					// One timestamp is shared by every measurement of a task.
					long timestamp = System.currentTimeMillis();
					try
					{
						// The address and the channel locators are parsed as ints, so text like
						// "abc" throws NumberFormatException and is reported as code 4.
						int modulID = new Integer(task.url.getAddress());
						
						if (moduls.get(modulID) == null)
							moduls.put(modulID, new CANopenDS404Modul(modulID, lib));
						CANopenDS404Modul modul = moduls.get(modulID);
						
						for (ChannelIdentifier channel : task.channels)
						{
							int channelID = new Integer(channel.getObjectLocator());
							double value = modul.getValue(channelID);
							data.add(new Measurement(channel, value, Unit.UNKNOWN, timestamp));
						}
						
						// The listener gets data only if every channel was read; a failure on any
						// channel drops the partial list and reports a single error instead.
						task.callback.dataReceived(task.callbackHandle, data);
					} catch (NumberFormatException e)
					{
						logger.error("URL or Locator have the wrong format");
						task.callback.readoutError(task.callbackHandle, 4);
					} catch (TimeoutException e)
					{
						logger.error(e.getMessage());
						// Error codes used here are 4 for an unparsable address or locator, 1 for
						// a timeout and 5 for an IOException.
						task.callback.readoutError(task.callbackHandle, 1);
					} catch (IOException e)
					{
						logger.error(e.getMessage());
						task.callback.readoutError(task.callbackHandle, 5);
					} 
				}
				// Yields between polls, and with an empty queue the loop spins without sleeping.
				Thread.yield();
			} catch (InterruptedException e)
			{
				// ignore and go ahead.
			}
		}
	}

	public void close()
	{
		lib.close();
		logger.debug("CAN closed");
		// The loop stops at its next check, and tasks still queued at that point are not served.
		running = false;
	}

	public void addReadoutTask(DataReceivedListener callback,
			Object callbackHandle,
			List<ChannelIdentifier> channels,
			DeviceURI url)
	{
		readoutTaskQueue.add(new MeterReadoutTask(callback, callbackHandle,
				channels, url));
	}
}
