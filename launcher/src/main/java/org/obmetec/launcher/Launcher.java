/*
 * Builds the Felix configuration, starts the framework and returns it already running. main then
 * blocks until the framework stops and exits the JVM, while the test calls start directly to keep
 * the same framework under its control.
 */
package org.obmetec.launcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * Starts Apache Felix embedded, with every part of the gateway on this classpath and its activators
 * handed to the system bundle. Run it from the project root: the settings are read from conf/.
 */
public class Launcher {

	public static void main(String[] args) throws Exception {
		// waitForStop with 0 has no time limit, so main goes on only once the framework has
		// stopped.
		start().waitForStop(0);
		// Ends the JVM even if threads left behind by the components are still running.
		System.exit(0);
	}

	public static Framework start() throws Exception {
		List<BundleActivator> activators = new ArrayList<BundleActivator>();
		activators.add(new org.apache.felix.cm.impl.Activator());
		activators.add(new org.apache.felix.fileinstall.internal.FileInstall());
		activators.add(new org.obmetec.core.Activator());
		activators.add(new org.obmetec.metering.driver.manager.Activator());
		activators.add(new org.obmetec.canopen.driver.Activator());
		activators.add(new org.obmetec.core.collector.Activator());
		activators.add(new org.obmetec.mux.writer.Activator());
		activators.add(new org.obmetec.webinterface.WebInterfaceHost());
		activators.add(new org.obmetec.mbuswebtool.internal.Activator());
		activators.add(new org.obmetec.demoproject.Activator());

		Map<String, Object> config = new HashMap<String, Object>();
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		config.put("felix.fileinstall.dir", "conf");
		// FileInstall watches conf and, through this regular expression, only the .cfg files in
		// it; enableConfigSave false keeps configuration changes from being written back into
		// those files.
		config.put("felix.fileinstall.filter", ".*\\.cfg");
		config.put("felix.fileinstall.enableConfigSave", "false");
		config.put("felix.systembundle.activators", activators);
		Framework framework = new Felix(config);
		framework.start();
		return framework;
	}
}
