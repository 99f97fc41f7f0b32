/*
 * Splits a device URI into its four parts and rebuilds it in toString. For example,
 * "mbus:/dev/ttyS0:p5" gives driver mbus, port /dev/ttyS0, address p5 and null settings.
 */
package org.obmetec.core.driver;

/**
 * Names a device as "driverID:comPort:address[:settings]", e.g. "canopen:can0:2".
 */
public class DeviceURI {

	private String driverID;
	private String comPort;
	private String address;
	private String settings;

	public DeviceURI(String uri) {
		// The limit of four keeps further colons in the settings: "a:b:c:d:e" gives settings
		// "d:e".
		String[] parts = uri.split(":", 4);
		if (parts.length < 3) {
			throw new IllegalArgumentException("Not a device URI: " + uri);
		}
		driverID = parts[0];
		comPort = parts[1];
		address = parts[2];
		settings = parts.length > 3 ? parts[3] : null;
	}

	public String getDriverID() {
		return driverID;
	}

	public String getComPort() {
		return comPort;
	}

	public String getAddress() {
		return address;
	}

	public String getSettings() {
		return settings;
	}

	@Override
	public String toString() {
		return driverID + ":" + comPort + ":" + address + (settings == null ? "" : ":" + settings);
	}
}
