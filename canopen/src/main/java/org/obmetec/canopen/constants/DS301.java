package org.obmetec.canopen.constants;

/**
 * Offsets for DS-301 communication profile
 */
public class DS301 {
	
	/**
	 * Object dictionary entries of the communication profile; every value fits in 16 bits.
	 */
	public final static int DEVICE_PROFILE = 0x1000;
	public final static int ERROR_REGISTER = 0x1001;
	public final static int COBID_SYNC_MESSAGE = 0x1005;
	public final static int DEVICE_NAME = 0x1008;
	public final static int HARDWARE_VERSION = 0x1009;
	public final static int SOFTWARE_VERSION = 0x100A;
	public final static int STORE_PARAMETERS = 0x1010;
	public final static int RESTORE_DEFAULT_PARAMETERS = 0x1011;
	public final static int COBID_EMERGENCY_MESSAGE = 0x1014;
	public final static int HEARTBEAT_PRODUCER_TIME = 0x1017;
	public final static int IDENTITY_OBJECT = 0x1018;
	/**
	 * Transmit PDO entries are consecutive: parameters first at 0x1800 and second at 0x1801,
	 * mappings first at 0x1A00 and second at 0x1A01.
	 */
	public final static int FIRST_TRANSMIT_PDO_PARAMETERS = 0x1800;
	public final static int SECOND_TRANSMIT_PDO_PARAMETERS = 0x1801;
	public final static int FIRST_TRANSMIT_PDO_MAPING = 0x1A00;
	public final static int SECOND_TRANSMIT_PDO_MAPING = 0x1A01;
	public final static int NMT_STARTUP = 0x328B;
	
}
