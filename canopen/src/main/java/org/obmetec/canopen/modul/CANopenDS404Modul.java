package org.obmetec.canopen.modul;

import java.io.IOException;
import java.util.HashMap;

import org.obmetec.canopen.constants.DS301;
import org.obmetec.canopen.constants.DS404;
import org.obmetec.canopen.exception.TimeoutException;
import org.obmetec.canopen.lib.CANopenLib;

public class CANopenDS404Modul {

	int                              modulID;
	CANopenLib                       lib;
	HashMap<Integer, Channel>        channels;

	// store current channels
	private class Channel {
		public double decimalFactor;
		public int    indexOffset;

	}

	public CANopenDS404Modul(int modulID, CANopenLib lib) {
		this.modulID = modulID;
		this.lib = lib;
		channels = new HashMap<Integer, Channel>();
	}

	// get value of a channel
	public double getValue(int channelID) throws IOException, TimeoutException {
		// if channel isn't in the channels hashmap
		if (channels.get(channelID) == null) {
			Channel channel = new Channel();
			// detect index
			for (int offset : DS404.X_OFFSETS) {
				// Offsets are tried in order and the first one whose read succeeds is kept. If
				// none succeeds, indexOffset stays 0 and the call ends in "Device not supported".
				try {
					// try to read data
					lib.getData(modulID, DS404.X_ANALOG_INPUT_PROCESS_VALUE + offset, channelID);
					channel.indexOffset = offset;
					break;
				} catch (Exception e) {
					// do nothing
				}
			}

			// put channel in hashmap
			channel.decimalFactor = Math.pow(10, -1 * getDecimalDigits(channelID));
			// Detection and the decimal digits read happen on the first call per channel. Later
			// calls reuse the cached offsets, unless none was detected: then the next call detects
			// again, so a read that failed for a while does not stay failed.
			channels.put(channelID, channel);
		}

		// get value
		Channel channel = channels.get(channelID);
		if (channel.indexOffset == 0) {
			channels.remove(channelID);
		}
		byte[] data = lib.getData(modulID, DS404.X_ANALOG_INPUT_PROCESS_VALUE + channel.indexOffset, channelID);
		// The case labels are offsets, so 0x7000 reads index 0x7130 as int16. Float values ignore
		// decimalFactor. With 2 decimal digits, a raw 1234 gives 12.34.
		switch (channel.indexOffset) {
			case DS404.X_FLOAT_OFFSET:
				return lib.bigEndianToFloat(data);
			case DS404.X_INT16_OFFSET:
				return lib.bigEndianToInt16(data) * channel.decimalFactor;
			case DS404.X_INT24_OFFSET:
				return lib.bigEndianToInt24(data) * channel.decimalFactor;
			case DS404.X_INT32_OFFSET:
				return lib.bigEndianToInt32(data) * channel.decimalFactor;
		}
		throw new IOException("Device not supported");
	}

	public String getName() throws IOException, TimeoutException {
		return new String(lib.getData(modulID, DS301.DEVICE_NAME, 0));
	}

	public int getDecimalDigits(int channelID) throws IOException, TimeoutException {
		byte[] data = lib.getData(modulID, DS404.DECIMAL_DIGITS, channelID);

		return lib.bigEndianToInt16(data);
	}

	public int getChannels() throws TimeoutException {
		int channels = 1;
		// Falls back to 1 channel when the read fails with IOException. A TimeoutException still
		// propagates.
		try {
			channels = lib.bigEndianToInt32(lib.getData(modulID, DS404.SENSOR_TYPE, 0));
		} catch (IOException e) {
			// do nothing
		}
		return channels;
	}

}
