package org.obmetec.core.driver;

/**
 * Names a bus as "driverID:comPort[:settings]".
 */
public class BusURI {

	private String driverID;

	public BusURI(String uri) {
		driverID = uri.split(":", 2)[0];
	}

	public String getDriverID() {
		return driverID;
	}
}
