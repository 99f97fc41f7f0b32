/*
 * Holds the last measurement stored for one channel. It reports each store and state change to the
 * DataManager that created it, which passes them to its listeners.
 */
package org.obmetec.core.datamanager;

import org.obmetec.core.measurement.ChannelIdentifier;
import org.obmetec.core.measurement.Measurement;
import org.obmetec.core.measurement.State;
import org.obmetec.core.measurement.Unit;

/**
 * Holds the current value of one channel.
 */
public class DataStorage {

	private ChannelIdentifier dataId;
	private DataManager dataManager;
	private Measurement currentValue = null;

	DataStorage(ChannelIdentifier dataId, DataManager dataManager) {
		this.dataId = dataId;
		this.dataManager = dataManager;
	}

	public ChannelIdentifier getDataId() {
		return dataId;
	}

	/**
	 * Null until a value is stored.
	 */
	public Measurement getCurrentValue() {
		return currentValue;
	}

	/**
	 * Stores the measurement only when it is of this storage's channel.
	 */
	public boolean addMeasurement(Measurement measurement) {
		// Channels are compared by label, so a different ChannelIdentifier object with the same
		// label is accepted.
		if (!dataId.getLabel().equals(measurement.getChannelIdentifier().getLabel())) {
			return false;
		}
		currentValue = measurement;
		dataManager.fireStoringDataEvent(dataId.getLabel(), measurement.getTimestamp(), measurement.getValue());
		return true;
	}

	public void setValue(double value) {
		// Stamped with the current time and Unit.UNKNOWN.
		addMeasurement(new Measurement(dataId, value, Unit.UNKNOWN, System.currentTimeMillis()));
	}

	public void setState(State state) {
		// The state is only passed on, never kept.
		dataManager.fireStateChanged(dataId, state);
	}
}
