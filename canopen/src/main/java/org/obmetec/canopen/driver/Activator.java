/*
 * Registers a single CANopenDriver as an OSGi DeviceDriverInterface service on start. On stop it
 * unregisters the service first and then shuts the driver down, which closes its connections.
 */
package org.obmetec.canopen.driver;

import org.obmetec.core.driver.DeviceDriverInterface;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * OSGi Bundle Activator
 */
public class Activator implements BundleActivator {
	
	private ServiceRegistration serviceReg;
	private CANopenDriver driver;

	@Override
	public void start(BundleContext context) throws Exception {
		this.driver = new CANopenDriver();
		this.serviceReg = context.registerService(DeviceDriverInterface.class.getName(), this.driver, null);

	}

	@Override
	public void stop(BundleContext context) throws Exception {
		serviceReg.unregister();
		this.driver.shutdown();

	}

}
