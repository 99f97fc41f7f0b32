package org.obmetec.core.driver;

import java.util.List;

import org.obmetec.core.measurement.Measurement;

/**
 * Receives the result of an asynchronous read, with the handle the read was started with.
 */
public interface DataReceivedListener {

	void dataReceived(Object handle, List<Measurement> data);

	void readoutError(Object handle, int errorCode);
}
