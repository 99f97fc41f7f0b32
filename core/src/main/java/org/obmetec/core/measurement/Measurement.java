package org.obmetec.core.measurement;

/**
 * One value of a channel, taken at timestamp (ms since the epoch).
 */
public class Measurement {

	private ChannelIdentifier channelIdentifier;
	private double value;
	private Unit unit;
	private long timestamp;

	public Measurement(ChannelIdentifier channelIdentifier, double value, Unit unit, long timestamp) {
		this.channelIdentifier = channelIdentifier;
		this.value = value;
		this.unit = unit;
		this.timestamp = timestamp;
	}

	public ChannelIdentifier getChannelIdentifier() {
		return channelIdentifier;
	}

	public double getValue() {
		return value;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
