package org.obmetec.jmbus;

import java.text.ParseException;

import org.openmuc.jmbus.DataRecord;

/**
 * One data record of a meter's answer.
 */
public class VariableDataBlock {

	private DataRecord record;

	VariableDataBlock(DataRecord record) {
		this.record = record;
	}

	public byte[] getDIB() {
		return record.getDib();
	}

	public byte[] getVIB() {
		return record.getVib();
	}

	/**
	 * Fails for a record whose description is not known.
	 */
	public void parse() throws ParseException {
		if (record.getDescription() == DataRecord.Description.NOT_SUPPORTED) {
			throw new ParseException("Unknown description of record " + Util.composeHexStringFromByteArray(getVIB()), 0);
		}
	}

	public DataRecord.Description getDescription() {
		return record.getDescription();
	}

	public DataRecord.FunctionField getFunctionField() {
		return record.getFunctionField();
	}

	/**
	 * The value scaled by its multiplier; a date or text as it is.
	 */
	public Object getData() {
		return record.getScaledDataValue() != null ? record.getScaledDataValue() : record.getDataValue();
	}

	/**
	 * The DLMS unit code, 0 without a unit.
	 */
	public int getUnit() {
		return record.getUnit() == null ? 0 : record.getUnit().getId();
	}
}
