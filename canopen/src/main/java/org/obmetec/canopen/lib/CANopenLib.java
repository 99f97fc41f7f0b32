/*
 * Connects to a socketcand server over a text socket and uses it to read objects from CANopen
 * nodes. connect opens the named bus in raw mode. getData then sends SDO upload requests as "send"
 * commands and reads "frame" replies through readResponse, readFrame and readMessage, which strip
 * the angle-bracket framing and parse the hex. Every call shares one socket, reader and writer, so
 * connect must come first, and getData is synchronized so that two uploads never mix their
 * requests and replies.
 */
package org.obmetec.canopen.lib;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;

import org.obmetec.canopen.exception.NoDeviceException;
import org.obmetec.canopen.exception.TimeoutException;

/**
 * CANopen SDO uploads over raw CAN frames. The bus is reached through a socketcand server, whose
 * host and port are the system properties org.obmetec.canopen.host and org.obmetec.canopen.port
 * (default localhost:29536).
 */
public class CANopenLib {

	/**
	 * In milliseconds: each reply in connect may take this long, and readResponse waits at most
	 * this long in total for one SDO response.
	 */
	private static final int SDO_TIMEOUT = 500;

	private Socket socket;
	private BufferedReader in;
	private OutputStream out;

	public void connect(String iface) throws IOException, NoDeviceException {
		socket = new Socket(System.getProperty("org.obmetec.canopen.host", "localhost"), Integer.getInteger(
				"org.obmetec.canopen.port", 29536));
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
		out = socket.getOutputStream();
		// The server's first message is read and dropped; on a timeout readMessage gives null and
		// connect goes on.
		readMessage(SDO_TIMEOUT);
		send("open " + iface);
		String reply = readMessage(SDO_TIMEOUT);
		// Any reply but "ok", including null after a timeout, closes the socket and throws.
		if (!"ok".equals(reply)) {
			close();
			throw new NoDeviceException("Bus " + iface + " not opened: " + reply);
		}
		send("rawmode");
		readMessage(SDO_TIMEOUT);
	}

	public void close() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
		}
	}

	public SDOClient newSDOClient(int node) {
		return new SDOClient(this);
	}

	public void sendSDOUploadInitiate(byte node, int index, short subindex) throws IOException {
		// The index goes low byte first: node 2, index 0x1018, subindex 1 gives "send 602 8 40 18
		// 10 01 00 00 00 00".
		sendFrame(0x600 + node, 0x40, index, index >> 8, subindex);
	}

	/**
	 * The toggle bit alternates from false on each segment of one upload.
	 */
	public void sendSDOUploadSegment(byte node, boolean toggle) throws IOException {
		// Bit 0x10 is the toggle, so the first segment request is 0x60 and the next is 0x70.
		sendFrame(0x600 + node, toggle ? 0x70 : 0x60);
	}

	/**
	 * Prints the next frame received within ms and returns its data; null when none came.
	 */
	public byte[] readFrameWithTimeout(int ms) throws IOException {
		int[] id = new int[1];
		byte[] data = readFrame(System.currentTimeMillis() + ms, id);
		if (data != null) {
			System.out.printf("Received frame %03x:", id[0]);
			for (byte b : data) {
				System.out.printf(" %02x", b);
			}
			System.out.println();
		}
		return data;
	}

	/**
	 * Uploads the object index:subindex of node, expedited or segmented as the node answers.
	 */
	public synchronized byte[] getData(int node, int index, int subindex) throws IOException, TimeoutException {
		sendSDOUploadInitiate((byte) node, index, (short) subindex);
		byte[] frame = readResponse(node);
		// The top three bits must be 010, an initiate-upload reply; readResponse has already
		// thrown for an abort.
		if ((frame[0] & 0xE0) != 0x40) {
			throw new IOException("Unexpected SDO response " + frame[0]);
		}
		if ((frame[0] & 0x02) != 0) {
			// Expedited: with the size bit set, n bytes at the end hold no data.
			int size = (frame[0] & 0x01) != 0 ? 4 - ((frame[0] >> 2) & 3) : 4;
			return Arrays.copyOfRange(frame, 4, 4 + size);
		}
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		boolean toggle = false;
		while (true) {
			sendSDOUploadSegment((byte) node, toggle);
			frame = readResponse(node);
			// A segment reply has the top three bits 000 and must echo the toggle that was sent.
			if ((frame[0] & 0xE0) != 0 || ((frame[0] & 0x10) != 0) != toggle) {
				throw new IOException("Unexpected SDO segment " + frame[0]);
			}
			// Bits 1 to 3 count unused bytes of the seven: 0x0B gives 7 - 5 = 2 bytes, 0x00 all
			// seven; bit 0 ends the upload.
			data.write(frame, 1, 7 - ((frame[0] >> 1) & 7));
			if ((frame[0] & 0x01) != 0) {
				return data.toByteArray();
			}
			toggle = !toggle;
		}
	}

	public float bigEndianToFloat(byte[] data) {
		return ByteBuffer.wrap(data).getFloat();
	}

	public int bigEndianToInt16(byte[] data) {
		return ByteBuffer.wrap(data).getShort();
	}

	public int bigEndianToInt24(byte[] data) {
		// The first byte keeps its sign, so {0xFF, 0xFF, 0xFE} gives -2.
		return (data[0] << 16) | ((data[1] & 0xFF) << 8) | (data[2] & 0xFF);
	}

	public int bigEndianToInt32(byte[] data) {
		return ByteBuffer.wrap(data).getInt();
	}

	/**
	 * The node's next SDO response; an abort is an IOException.
	 */
	private byte[] readResponse(int node) throws IOException, TimeoutException {
		// One deadline for the whole loop, so frames from other nodes use up the same time.
		long deadline = System.currentTimeMillis() + SDO_TIMEOUT;
		int[] id = new int[1];
		byte[] frame;
		do {
			frame = readFrame(deadline, id);
			if (frame == null) {
				throw new TimeoutException("No SDO response from node " + node);
			}
		} while (id[0] != 0x580 + node || frame.length < 8);
		if ((frame[0] & 0xE0) == 0x80) {
			throw new IOException(String.format("SDO abort %08x from node %d", ByteBuffer.wrap(frame, 4, 4)
					.order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt(), node));
		}
		return frame;
	}

	private byte[] readFrame(long deadline, int[] id) throws IOException {
		String message;
		while ((message = readMessage(deadline - System.currentTimeMillis())) != null) {
			String[] words = message.split("\\s+");
			// "frame 581 x 4f 00 10 01 05" gives id 0x581 and five data bytes; the third word is
			// not read.
			if (words[0].equals("frame") && words.length > 2) {
				id[0] = Integer.parseInt(words[1], 16);
				return HexFormat.of().parseHex(String.join("", Arrays.copyOfRange(words, 3, words.length)));
			}
		}
		return null;
	}

	/**
	 * The text between the next '<' and '>', or null when none is complete within ms.
	 */
	private String readMessage(long ms) throws IOException {
		StringBuilder message = null;
		try {
			// The timeout bounds each read, not the whole message; it is at least 1 ms because 0
			// would wait forever.
			socket.setSoTimeout((int) Math.max(1, ms));
			int c;
			while ((c = in.read()) != -1) {
				if (c == '<') {
					message = new StringBuilder();
				} else if (c == '>' && message != null) {
					return message.toString().trim();
				} else if (message != null) {
					message.append((char) c);
				}
			}
			throw new IOException("Connection closed by the CAN server");
		} catch (SocketTimeoutException e) {
			return null;
		}
	}

	private void sendFrame(int id, int... bytes) throws IOException {
		StringBuilder frame = new StringBuilder(String.format("send %x 8", id));
		for (int i = 0; i < 8; i++) {
			frame.append(String.format(" %02x", i < bytes.length ? bytes[i] & 0xFF : 0));
		}
		send(frame.toString());
	}

	private void send(String command) throws IOException {
		out.write(("< " + command + " >").getBytes(StandardCharsets.US_ASCII));
		out.flush();
	}
}
