/*
 * Builds the configuration service, which loads the device file, and registers it. Then it builds
 * the DataManager on that service and registers it too. stop closes the DataManager's listener
 * tracking.
 */
package org.obmetec.core;

import org.obmetec.core.datamanager.DataManager;
import org.obmetec.core.datamanager.config.ConfigurationService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Registers the ConfigurationService and the DataManager built on it.
 */
public class Activator implements BundleActivator {

	private DataManager dataManager;

	public void start(BundleContext context) throws Exception {
		ConfigurationService configurationService = new ConfigurationService();
		context.registerService(ConfigurationService.class.getName(), configurationService, null);
		// The DataManager needs the service when it is built, so it comes second.
		dataManager = new DataManager(context, configurationService);
		context.registerService(DataManager.class.getName(), dataManager, null);
	}

	public void stop(BundleContext context) throws Exception {
		dataManager.close();
	}
}
