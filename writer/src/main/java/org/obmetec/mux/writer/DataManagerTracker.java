/*
 * Tracks the DataManager service and owns the lifecycle of one CurrentDataFileWriter. When a data
 * manager appears, it obtains the configuration service, listens for its changes and starts a
 * writer. Managed-service updates and configuration changes stop the writer and start a new one
 * with the latest properties. The writer is registered as a DataManagerListener service to receive
 * storing events, and stopping unregisters it before signalling the thread. startWriter and
 * stopWriter are synchronized, so fileWriter and registration change together.
 */
package org.obmetec.mux.writer;

import java.util.Dictionary;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.obmetec.core.datamanager.DataManager;
import org.obmetec.core.datamanager.DataManagerListener;
import org.obmetec.core.datamanager.config.ConfigurationListener;
import org.obmetec.core.datamanager.config.ConfigurationService;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.util.tracker.ServiceTracker;

public class DataManagerTracker extends ServiceTracker implements ManagedService, ConfigurationListener {
	
	Logger logger = Logger.getLogger(DataManagerTracker.class);
	private DataManager dataManager = null;
	private ConfigurationService configuration = null;
	private ServiceReference configServiceRef = null;
	private CurrentDataFileWriter fileWriter = null;
	private BundleContext context;
	/**
	 * Latest managed-service configuration; starts empty, so a writer started before any update
	 * relies on system properties alone.
	 */
	private Dictionary properties = new Hashtable();
	private ServiceRegistration registration = null;

	public DataManagerTracker(BundleContext context) {  
		super(context, DataManager.class.getName(), null);
		this.context = context;
	}

	/**
	 * Sets dataManager before starting the writer, because the writer's constructor reads it
	 * through getDataManager.
	 */
	public Object addingService(ServiceReference reference) {
		dataManager = (DataManager) this.context.getService(reference);
		configServiceRef = context.getServiceReference(ConfigurationService.class.getName());
		configuration = (ConfigurationService) context.getService(configServiceRef);
		configuration.registerListener(this);
		startWriter();
		return dataManager;
	}

	/**
	 * Stops the writer before clearing dataManager, then releases both services.
	 */
	public void removedService(ServiceReference reference, Object service) {
		stopWriter();
		dataManager = null;
		context.ungetService(reference);
		context.ungetService(configServiceRef);
	}

	public synchronized void close() {
		super.close();
		stopWriter();
	}

	@Override
	public void updated(Dictionary properties) throws ConfigurationException {
		this.properties = properties;
		logger.info("updated!");
		stopWriter();
		startWriter();
	}
	
	/**
	 * Does nothing without a data manager or while a writer exists, so repeated calls keep at most
	 * one writer thread.
	 */
	private synchronized void startWriter() {
		logger.info("start writer");
		if (dataManager != null && fileWriter == null) {
			try {
				logger.info("new writer");
				fileWriter = new CurrentDataFileWriter(context, this, this.properties);
				Dictionary<String, String> properties = new Hashtable<String, String>();
				registration = context.registerService(DataManagerListener.class.getName(), fileWriter, properties); 
				fileWriter.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Stops the thread without waiting: clearing running and interrupting ends the sleep, and a
	 * snapshot already being written finishes first.
	 */
	private synchronized void stopWriter() {
		logger.info("stop writer");
		if (fileWriter != null) {
			if (registration != null) {
				logger.info("unregister writer");
				registration.unregister();
				registration = null;
			}
			fileWriter.setRunning(false);
			fileWriter.interrupt();
			fileWriter = null;
		}
	}
	
	public DataManager getDataManager() {
		return dataManager;
	}

	@Override
	public void configurationChanged() {
		logger.info("restart due to configuration update");
		stopWriter();
		startWriter();		
	}

}
