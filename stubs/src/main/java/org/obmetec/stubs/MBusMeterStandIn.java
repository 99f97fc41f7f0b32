package org.obmetec.stubs;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

/**
 * Stand-in for M-Bus meters on a serial line: on one end of a pty pair (made by socat) it answers
 * REQ_UD2 to a primary address with an RSP_UD frame built from a meters file. Each line of that
 * file is "address manufacturer id medium record...": the primary address, three letters, the
 * eight-digit identification number, the medium in hex and the data records in hex.
 *
 * Usage: MBusMeterStandIn metersFile device
 */
public class MBusMeterStandIn {

	private Map<Integer, byte[]> answers = new HashMap<Integer, byte[]>();

	public static void main(String[] args) throws IOException {
		new MBusMeterStandIn(args[0], args[1]);
	}

	public MBusMeterStandIn(String metersFile, String device) throws IOException {
		for (String line : Files.readAllLines(Paths.get(metersFile))) {
			String[] words = line.trim().split("\\s+");
			if (words.length < 4 || words[0].startsWith("#")) {
				continue;
			}
			int address = Integer.parseInt(words[0]);
			int manufacturer = (words[1].charAt(0) - 64) << 10 | (words[1].charAt(1) - 64) << 5 | (words[1].charAt(2) - 64);
			// C field RSP_UD, address, CI 0x72, then id (BCD, low byte first), manufacturer, version,
			// medium, access number, status and signature.
			StringBuilder hex = new StringBuilder(String.format("08%02X72", address));
			for (int i = 6; i >= 0; i -= 2) {
				hex.append(words[2], i, i + 2);
			}
			hex.append(String.format("%02X%02X01%s00000000", manufacturer & 0xFF, manufacturer >> 8, words[3]));
			for (int i = 4; i < words.length; i++) {
				hex.append(words[i]);
			}
			byte[] data = HexFormat.of().parseHex(hex);
			byte[] frame = new byte[data.length + 6];
			frame[0] = frame[3] = 0x68;
			frame[1] = frame[2] = (byte) data.length;
			System.arraycopy(data, 0, frame, 4, data.length);
			int checksum = 0;
			for (byte b : data) {
				checksum += b;
			}
			frame[frame.length - 2] = (byte) checksum;
			frame[frame.length - 1] = 0x16;
			answers.put(address, frame);
		}
		InputStream in = new FileInputStream(device);
		OutputStream out = new FileOutputStream(device);
		new Thread(() -> serve(in, out), "mbus-stand-in").start();
	}

	/**
	 * Short frames are 0x10 C A checksum 0x16; REQ_UD2 has C 0x5B or 0x7B.
	 */
	private void serve(InputStream in, OutputStream out) {
		byte[] request = new byte[5];
		try {
			while (true) {
				System.arraycopy(request, 1, request, 0, 4);
				int b = in.read();
				if (b < 0) {
					return;
				}
				request[4] = (byte) b;
				byte[] answer = answers.get(request[2] & 0xFF);
				if (request[0] == 0x10 && (request[1] & 0xDF) == 0x5B && request[4] == 0x16
						&& (byte) (request[1] + request[2]) == request[3] && answer != null) {
					out.write(answer);
					out.flush();
				}
			}
		} catch (IOException e) {
			// device gone
		}
	}
}
