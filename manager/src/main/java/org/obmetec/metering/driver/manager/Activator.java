/*
 * Starts the driver manager bundle: it creates a DriverManagerImpl, publishes it as the
 * DeviceDriverManager service, then opens a tracker that feeds driver services into it; stop
 * closes only the tracker.
 */
package org.obmetec.metering.driver.manager;

import org.obmetec.core.driver.DeviceDriverManager;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

public class Activator implements BundleActivator {

	DeviceDriverManager driverManager;
	ServiceTracker driverTracker;

	@SuppressWarnings("deprecation")
	public void start(BundleContext context) throws Exception {

		driverManager = new DriverManagerImpl();

		context.registerService(DeviceDriverManager.class.getName(),
				driverManager, null);

		// The cast holds because driverManager was just built as a DriverManagerImpl, which
		// supplies the tracker.
		driverTracker = ((DriverManagerImpl) driverManager)
				.getServiceTracker(context);

		driverTracker.open();
	}

	public void stop(BundleContext context) throws Exception {

		driverTracker.close();
	}

}
