package org.obmetec.core.measurement;

/**
 * A channel: its label, unique in the configuration, and where the driver finds it on the device.
 */
public class ChannelIdentifier {

	protected String label;
	protected String objectLocator;

	public ChannelIdentifier(String label, String objectLocator) {
		this.label = label;
		this.objectLocator = objectLocator;
	}

	public String getLabel() {
		return label;
	}

	public String getObjectLocator() {
		return objectLocator;
	}
}
