/*
 * Bundle activator that creates the data-manager tracker and registers it as a managed service
 * under a fixed PID, so configuration updates reach it, before opening it. Stopping the bundle
 * closes the tracker.
 */
package org.obmetec.mux.writer;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.service.cm.ManagedService;

public class Activator implements BundleActivator
{
	private DataManagerTracker tracker = null;
	
	public void start(BundleContext bc) throws Exception
	{
		tracker = new DataManagerTracker(bc);
		Dictionary<String, String> properties = new Hashtable<String, String>();
		properties.put("service.pid", "org.obmetec.mux.filewriter");
		bc.registerService(ManagedService.class.getName(), tracker, properties);
		
		tracker.open();
	}

	public void stop(BundleContext bc) throws Exception
	{
		tracker.close();
	}

}
