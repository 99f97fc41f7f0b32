package org.obmetec.jmbus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.openmuc.jmbus.MBusMessage;

import com.fazecast.jSerialComm.SerialPort;

/**
 * Replacement of the maker's M-Bus library: reads meters on a serial port through jSerialComm and
 * decodes their answers with openmuc's jmbus.
 */
public class MBusASAP {

	/** How long a meter has to answer, in ms. */
	private static final int TIMEOUT = 300;

	private SerialPort port;

	/**
	 * settings as "baud-<data bits><parity N, E or O><stop bits>", e.g. "2400-8N1".
	 */
	public MBusASAP(String device, String settings) throws IOException {
		port = SerialPort.getCommPort(device);
		String[] parts = settings.split("-");
		int parity = "NOE".indexOf(parts[1].charAt(1));
		port.setComPortParameters(Integer.parseInt(parts[0]), parts[1].charAt(0) - '0', parts[1].charAt(2) - '0',
				parity);
		port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, TIMEOUT, 0);
		if (!port.openPort()) {
			throw new IOException("Cannot open serial port " + device);
		}
	}

	/**
	 * Sends REQ_UD2 to the primary address "p<n>" and decodes the meter's RSP_UD.
	 */
	public VariableDataResponse readMeter(String address) throws IOException, TimeoutException {
		int primaryAddress = Integer.parseInt(address.substring(1));
		byte[] request = { 0x10, 0x7B, (byte) primaryAddress, (byte) (0x7B + primaryAddress), 0x16 };
		port.flushIOBuffers();
		port.writeBytes(request, request.length);

		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		byte[] buffer = new byte[256];
		// A long frame is 0x68 L L 0x68, L bytes, checksum and 0x16.
		while (frame.size() < 4 || frame.size() < (frame.toByteArray()[1] & 0xFF) + 6) {
			int read = port.readBytes(buffer, buffer.length);
			if (read <= 0) {
				throw new TimeoutException("No answer from " + address);
			}
			frame.write(buffer, 0, read);
		}
		byte[] bytes = frame.toByteArray();
		return new VariableDataResponse(MBusMessage.decode(bytes, bytes.length));
	}

	public void closeSerialPort() {
		port.closePort();
	}
}
