package org.obmetec.jmbus;

public class Util {

	/**
	 * The three letters of an M-Bus manufacturer ID, five bits each.
	 */
	public static String vendorID(int manufacturerID) {
		return "" + (char) ((manufacturerID >> 10 & 0x1F) + 64) + (char) ((manufacturerID >> 5 & 0x1F) + 64)
				+ (char) ((manufacturerID & 0x1F) + 64);
	}

	public static String composeHexStringFromByteArray(byte[] data) {
		StringBuilder hex = new StringBuilder();
		for (byte b : data) {
			hex.append(String.format("%02X", b));
		}
		return hex.toString();
	}
}
