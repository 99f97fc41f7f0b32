package org.obmetec.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a CAN bus behind a socketcand server: speaks socketcand's ASCII protocol in raw
 * mode on the buses it is given, and its CANopen nodes answer SDO uploads, expedited and
 * segmented, from an object dictionary file. Each line of that file is "node index subindex
 * hexbytes" (index and subindex in hex); an object it lacks is aborted, a node it lacks is silent.
 *
 * Usage: CanBusStandIn dictionaryFile port bus...
 */
public class CanBusStandIn {

	private Map<String, byte[]> dictionary = new HashMap<String, byte[]>();
	private List<String> buses;
	private ServerSocket server;

	public static void main(String[] args) throws IOException {
		new CanBusStandIn(args[0], Integer.parseInt(args[1]), Arrays.asList(args).subList(2, args.length));
	}

	public CanBusStandIn(String dictionaryFile, int port, List<String> buses) throws IOException {
		this.buses = buses;
		for (String line : Files.readAllLines(Paths.get(dictionaryFile))) {
			String[] words = line.trim().split("\\s+");
			if (words.length == 4 && !words[0].startsWith("#")) {
				byte[] value = HexFormat.of().parseHex(words[3]);
				dictionary.put(key(Integer.parseInt(words[0]), Integer.parseInt(words[1], 16), Integer.parseInt(
						words[2], 16)), value);
				// The node alone marks a node that is on the bus.
				dictionary.put(words[0], value);
			}
		}
		server = new ServerSocket(port);
		new Thread(this::serve, "can-stand-in").start();
	}

	public void close() throws IOException {
		server.close();
	}

	private static String key(int node, int index, int subindex) {
		return node + ":" + index + ":" + subindex;
	}

	private void serve() {
		try {
			while (true) {
				Socket socket = server.accept();
				new Thread(() -> session(socket)).start();
			}
		} catch (IOException e) {
			// closed
		}
	}

	private void session(Socket socket) {
		byte[] upload = null;
		int offset = 0;
		try (Socket s = socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
			OutputStream out = s.getOutputStream();
			send(out, "hi");
			StringBuilder message = new StringBuilder();
			int c;
			while ((c = in.read()) != -1) {
				if (c != '>') {
					message.append((char) c);
					continue;
				}
				String[] words = message.substring(message.indexOf("<") + 1).trim().split("\\s+");
				message.setLength(0);
				if (words[0].equals("open")) {
					send(out, buses.contains(words[1]) ? "ok" : "error could not open bus");
				} else if (words[0].equals("rawmode")) {
					send(out, "ok");
				} else if (words[0].equals("send")) {
					int node = Integer.parseInt(words[1], 16) - 0x600;
					if (!dictionary.containsKey(String.valueOf(node))) {
						continue;
					}
					int[] request = new int[8];
					for (int i = 0; i < 8 && i + 3 < words.length; i++) {
						request[i] = Integer.parseInt(words[i + 3], 16);
					}
					int[] reply = new int[8];
					if (request[0] == 0x40) {
						upload = dictionary.get(key(node, request[1] | request[2] << 8, request[3]));
						System.arraycopy(request, 1, reply, 1, 3);
						if (upload == null) {
							reply[0] = 0x80;
							reply[7] = 0x06;
							reply[6] = 0x02;
						} else if (upload.length <= 4) {
							reply[0] = 0x43 | (4 - upload.length) << 2;
							for (int i = 0; i < upload.length; i++) {
								reply[4 + i] = upload[i] & 0xFF;
							}
						} else {
							reply[0] = 0x41;
							reply[4] = upload.length;
							offset = 0;
						}
					} else if ((request[0] & 0xEF) == 0x60 && upload != null && offset < upload.length) {
						int n = Math.min(7, upload.length - offset);
						reply[0] = (request[0] & 0x10) | (7 - n) << 1 | (offset + n == upload.length ? 1 : 0);
						for (int i = 0; i < n; i++) {
							reply[1 + i] = upload[offset++] & 0xFF;
						}
					} else {
						// Command specifier not valid or unknown.
						reply[0] = 0x80;
						reply[7] = 0x05;
						reply[6] = 0x04;
						reply[4] = 0x01;
					}
					long now = System.currentTimeMillis();
					StringBuilder frame = new StringBuilder(String.format("frame %x %d.%06d ", 0x580 + node,
							now / 1000, now % 1000 * 1000));
					for (int b : reply) {
						frame.append(String.format("%02X", b));
					}
					send(out, frame.toString());
				}
			}
		} catch (IOException e) {
			// client gone
		}
	}

	private static void send(OutputStream out, String message) throws IOException {
		out.write(("< " + message + " >").getBytes(StandardCharsets.US_ASCII));
		out.flush();
	}
}
