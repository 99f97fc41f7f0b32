package org.obmetec.core.datamanager;

import org.obmetec.core.measurement.ChannelIdentifier;
import org.obmetec.core.measurement.State;

/**
 * Registered as an OSGi service, it hears of every value the data storages store.
 */
public interface DataManagerListener {

	void storingDataEvent(String label, long timestamp, double value);

	void stateChanged(ChannelIdentifier id, State newState);

	/** The storages were built at start. */
	void initialized();

	/** The storages were rebuilt after a configuration change. */
	void updated();
}
