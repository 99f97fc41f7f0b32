/*
 * Decodes the message once in the constructor, turning a DecodingException into an IOException,
 * and reads its fields from the secondary-address bytes.
 */
package org.obmetec.jmbus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.openmuc.jmbus.DataRecord;
import org.openmuc.jmbus.DecodingException;
import org.openmuc.jmbus.MBusMessage;
import org.openmuc.jmbus.VariableDataStructure;

/**
 * A meter's RSP_UD: its header and data blocks.
 */
public class VariableDataResponse {

	private int address;
	private byte[] header;
	private List<VariableDataBlock> blocks = new ArrayList<VariableDataBlock>();

	VariableDataResponse(MBusMessage message) throws IOException {
		address = message.getAddressField();
		VariableDataStructure structure = message.getVariableDataResponse();
		try {
			structure.decode();
		} catch (DecodingException e) {
			throw new IOException(e);
		}
		// Identification number (4 bytes BCD), manufacturer (2), version, device type
		header = structure.getSecondaryAddress().asByteArray();
		for (DataRecord record : structure.getDataRecords()) {
			blocks.add(new VariableDataBlock(record));
		}
	}

	public int getAddress() {
		return address;
	}

	/** The identification number as sent, least significant byte first. */
	public byte[] getMeterID() {
		return Arrays.copyOfRange(header, 0, 4);
	}

	public int getManufacturerID() {
		return (header[4] & 0xFF) | (header[5] & 0xFF) << 8;
	}

	public int getDeviceType() {
		return header[7] & 0xFF;
	}

	public List<VariableDataBlock> getVariableDataBlocks() {
		return blocks;
	}
}
