/*
 * An OSGi bundle activator that looks up the data manager, device driver manager and configuration
 * services, builds a Configuration that groups meters by driver, and starts one Reader thread per
 * driver. On bundle stop or on a configuration change it tells every reader to finish and polls
 * until none is running. After a change it then rebuilds the readers from a fresh Configuration.
 * startReaders has to run before listener registration, because that is where configurationService
 * is first assigned.
 */
package org.obmetec.core.collector;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.obmetec.core.datamanager.DataManager;
import org.obmetec.core.datamanager.config.ConfigurationListener;
import org.obmetec.core.datamanager.config.ConfigurationService;
import org.obmetec.core.driver.DeviceDriverManager;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class Activator implements BundleActivator, ConfigurationListener {

	private static Logger logger = Logger.getLogger(Activator.class);

	/**
	 * Stays null until startReaders has fetched the service.
	 */
	private ConfigurationService configurationService;
	private Configuration configuration;
	private BundleContext context;

	/**
	 * Holds the readers from the latest startReaders call; each restart replaces the list.
	 */
	private ArrayList<Reader> dataReaders;

	public void start(BundleContext context) throws Exception {
		this.context = context;
		// Must come before registerListener, since startReaders fills in configurationService.
		startReaders();
		configurationService.registerListener(this);
	}

	public void stop(BundleContext context) throws Exception {
		stopAllReaders();
	}

	private void startReaders() throws Exception {
		ServiceReference serviceRef = context.getServiceReference(DataManager.class.getName());
		DataManager dataManager = (DataManager) context.getService(serviceRef);

		serviceRef = context.getServiceReference(DeviceDriverManager.class.getName());
		DeviceDriverManager driverManager = (DeviceDriverManager) context.getService(serviceRef);
		// Only the driver manager is checked here; a failure aborts the start before any reader
		// thread exists.
		if (driverManager == null) {
			logger.error("No meter driver manager service present");
			throw new Exception("No meter driver manager found");
		}

		serviceRef = context.getServiceReference(ConfigurationService.class.getName());
		configurationService = (ConfigurationService) context.getService(serviceRef);

		configuration = new Configuration(configurationService, dataManager);

		dataReaders = new ArrayList<Reader>();

		// Numbering restarts at each call, so two drivers give threads named mux/reader1 and
		// mux/reader2.
		int readerCounter = 0;
		for (String driver : configuration.getDrivers()) {
			Reader reader = new Reader(driverManager, configuration, configuration.getMeterListForDriver(driver));
			dataReaders.add(reader);
			Thread thread = new Thread(reader, "mux/reader" + ++readerCounter);
			logger.debug("Start thread " + thread.getName());
			thread.start();
		}
	}

	/**
	 * Every reader is signalled first so they wind down together; the loop then polls every 10 ms
	 * until none reports running.
	 */
	private void stopAllReaders() {
		for (Reader reader : dataReaders) {
			reader.finish();
		}
		while (!haveAllReadersFinished()) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns true for an empty list, so stopping with no drivers returns at once.
	 */
	private boolean haveAllReadersFinished() {
		for (Reader reader : dataReaders) {
			if (reader.isRunning()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The restart reads fresh configuration, because startReaders builds a new Configuration.
	 */
	public void configurationChanged() {
		stopAllReaders();
		try {
			startReaders();
		} catch (Exception e) {
			logger.error("Failed to start reader threads");
		}
	}

}
