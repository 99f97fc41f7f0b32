/*
 * Lists the system path of each port jSerialComm finds, in its order; the list is empty when none
 * are found.
 */
package org.obmetec.core.common;

import java.util.ArrayList;
import java.util.List;

/**
 * The serial ports of this machine.
 */
public class SerialPort {

	public static List<String> getPortIdList() {
		List<String> ports = new ArrayList<String>();
		for (com.fazecast.jSerialComm.SerialPort port : com.fazecast.jSerialComm.SerialPort.getCommPorts()) {
			ports.add(port.getSystemPortPath());
		}
		return ports;
	}
}
