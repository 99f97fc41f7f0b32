package org.obmetec.jmbus;

import java.util.HexFormat;

public class Util {

	/**
	 * The three letters of an M-Bus manufacturer ID, five bits each.
	 */
	public static String vendorID(int manufacturerID) {
		return "" + (char) ((manufacturerID >> 10 & 0x1F) + 64) + (char) ((manufacturerID >> 5 & 0x1F) + 64)
				+ (char) ((manufacturerID & 0x1F) + 64);
	}

	public static String composeHexStringFromByteArray(byte[] data) {
		return HexFormat.of().withUpperCase().formatHex(data);
	}
}
