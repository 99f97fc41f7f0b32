/*
 * Object dictionary indices for the DS-404 analog input profile.
 */
package org.obmetec.canopen.constants;

/**
 * Offsets for DS-404 device profile
 */
public class DS404 {
	
	public final static int SENSOR_TYPE = 0x6110;
	public final static int OPERATING_MODE = 0x6112;
	public final static int PHYSICAL_UNIT = 0x6131;
	public final static int DECIMAL_DIGITS = 0x6132;
	
	public final static int ANALOG_INPUT_STATUS = 0x6150;
	
	public final static int X_ANALOG_INPUT_FIELD_VALUE = 0x0100;
	public final static int X_ANALOG_INPUT_PROCESS_VALUE = 0x0130;
	
	public final static int X_FLOAT_OFFSET = 0x6000;
	public final static int X_INT16_OFFSET = 0x7000;
	public final static int X_INT24_OFFSET = 0x8000;
	public final static int X_INT32_OFFSET = 0x9000;
	
	/**
	 * Holds the four base values in the order float, int16, int24, int32.
	 */
	public final static int[] X_OFFSETS = {X_FLOAT_OFFSET, X_INT16_OFFSET, X_INT24_OFFSET, X_INT32_OFFSET};
	
}
