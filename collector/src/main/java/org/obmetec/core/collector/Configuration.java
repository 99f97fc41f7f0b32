/*
 * Takes a snapshot of the configured devices when constructed and builds two lookup tables from
 * it: driver ID to meters, and meter to data storages, with one storage per channel. Meters
 * without a URL are skipped, so they appear in neither table. Storages are fetched with
 * credentials read from system properties. Later configuration changes need a new instance.
 */
package org.obmetec.core.collector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.obmetec.core.datamanager.Authentication;
import org.obmetec.core.datamanager.DataManager;
import org.obmetec.core.datamanager.DataStorage;
import org.obmetec.core.datamanager.config.ConfigurationService;
import org.obmetec.core.datamanager.config.DeviceConfiguration;
import org.obmetec.core.measurement.ChannelIdentifier;

public class Configuration {

    /**
     * Keys are the driver IDs from each meter's URL; each list keeps the order of the device list.
     */
    private HashMap<String, List<DeviceConfiguration>> driverMeterMapping;
    /**
     * Each list is built in channel order, so entry i is the storage fetched for channel i.
     */
    private HashMap<DeviceConfiguration, List<DataStorage>> meterStorageMapping;

    public Configuration(ConfigurationService configuration, DataManager dataManager) {

	List<DeviceConfiguration> meters = configuration.getDevices();

	driverMeterMapping = new HashMap<String, List<DeviceConfiguration>>();
	meterStorageMapping = new HashMap<DeviceConfiguration, List<DataStorage>>();

	for (DeviceConfiguration meter : meters) {
	    if (meter.getUrl() == null) {
		continue;
	    }
	    String driver = meter.getUrl().getDriverID();
	    // Creates the list when a driver is first seen; three meters on two drivers give two keys.
	    List<DeviceConfiguration> metersHoldByDriver = driverMeterMapping.get(driver);
	    if (metersHoldByDriver == null) {
		metersHoldByDriver = new ArrayList<DeviceConfiguration>();
		driverMeterMapping.put(driver, metersHoldByDriver);
	    }

	    // User and password come from the org.obmetec.collector.user and
	    // org.obmetec.collector.password system properties, with built-in defaults when they are
	    // unset.
	    Authentication auth = new Authentication(System.getProperty("org.obmetec.collector.user", "root"),
			    System.getProperty("org.obmetec.collector.password", "root"));

	    metersHoldByDriver.add(meter);

	    List<DataStorage> dataStoragesHoldByMeter = new ArrayList<DataStorage>();
	    // If two meters are equal as map keys, the later storage list replaces the earlier one,
	    // while both meters stay in the driver list.
	    meterStorageMapping.put(meter, dataStoragesHoldByMeter);

	    for (ChannelIdentifier channel : meter.getChannelIdentifierList()) {
		DataStorage dataStorage = dataManager.getDataStorage(channel.getLabel(), auth);
		dataStoragesHoldByMeter.add(dataStorage);
	    }
	}
    }

    /**
     * Returns null for a driver ID that no meter uses.
     */
    public List<DeviceConfiguration> getMeterListForDriver(String driverId) {
	return driverMeterMapping.get(driverId);
    }

    /**
     * Returns the map's live key view.
     */
    public Set<String> getDrivers() {
	return driverMeterMapping.keySet();
    }

    public List<DataStorage> getStoragesForMeter(DeviceConfiguration meter) {
	return meterStorageMapping.get(meter);
    }
}
