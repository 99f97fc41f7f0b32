/*
 * Keeps a map from label to storage, built from the configuration service's devices at
 * construction and rebuilt on each configuration change. Each build is followed by a callback to
 * the listeners. Storages call the package-private fire methods when they store a value or change
 * state. Each event goes to the DataManagerListener services the OSGi tracker holds at that moment
 * and runs on the caller's thread.
 */
package org.obmetec.core.datamanager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.obmetec.core.datamanager.config.ConfigurationListener;
import org.obmetec.core.datamanager.config.ConfigurationService;
import org.obmetec.core.datamanager.config.DeviceConfiguration;
import org.obmetec.core.measurement.ChannelIdentifier;
import org.obmetec.core.measurement.State;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * One data storage per configured channel, keyed by label. Every stored value and state change
 * goes to each DataManagerListener service.
 */
public class DataManager implements ConfigurationListener {

	private ConfigurationService configurationService;
	private ServiceTracker listeners;
	private LinkedHashMap<String, DataStorage> storages = new LinkedHashMap<String, DataStorage>();

	public DataManager(BundleContext context, ConfigurationService configurationService) {
		this.configurationService = configurationService;
		listeners = new ServiceTracker(context, DataManagerListener.class.getName(), null);
		// The tracker is opened before the first build so that listeners already registered hear
		// initialized.
		listeners.open();
		buildStorages();
		for (DataManagerListener listener : getListeners()) {
			listener.initialized();
		}
		// Registered last, so no change notice comes before the storages exist.
		configurationService.registerListener(this);
	}

	/**
	 * A label already present keeps its storage, so those who hold it go on storing into it.
	 */
	private void buildStorages() {
		LinkedHashMap<String, DataStorage> newStorages = new LinkedHashMap<String, DataStorage>();
		for (DeviceConfiguration device : configurationService.getDevices()) {
			for (ChannelIdentifier channel : device.getChannelIdentifierList()) {
				DataStorage storage = storages.get(channel.getLabel());
				// A label seen before keeps its storage; a label repeated in the new build
				// replaces that entry but keeps its first position. For example, old {a, b} and
				// new channels b, c give b its old storage, c a new one, and a is dropped.
				newStorages.put(channel.getLabel(), storage != null ? storage : new DataStorage(channel, this));
			}
		}
		// The map is swapped as a whole, not edited in place.
		storages = newStorages;
	}

	/**
	 * Null for a label that no configured channel has.
	 */
	public DataStorage getDataStorage(String label, Authentication auth) {
		return storages.get(label);
	}

	/**
	 * The labels of all channels, in configuration order.
	 */
	public List<String> getDeviceDirectory() {
		return new ArrayList<String>(storages.keySet());
	}

	@Override
	public void configurationChanged() {
		buildStorages();
		for (DataManagerListener listener : getListeners()) {
			listener.updated();
		}
	}

	void fireStoringDataEvent(String label, long timestamp, double value) {
		for (DataManagerListener listener : getListeners()) {
			listener.storingDataEvent(label, timestamp, value);
		}
	}

	void fireStateChanged(ChannelIdentifier id, State state) {
		for (DataManagerListener listener : getListeners()) {
			listener.stateChanged(id, state);
		}
	}

	private List<DataManagerListener> getListeners() {
		List<DataManagerListener> list = new ArrayList<DataManagerListener>();
		// getServices gives null when nothing is tracked, which becomes an empty list.
		Object[] services = listeners.getServices();
		if (services != null) {
			for (Object service : services) {
				list.add((DataManagerListener) service);
			}
		}
		return list;
	}

	public void close() {
		listeners.close();
	}
}
