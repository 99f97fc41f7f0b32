/*
 * Immutable record of one meter holding a vendor, meter ID, medium, primary address and comString,
 * all fixed by the constructor and read through getters.
 */
package org.obmetec.mbuswebtool.internal;

public class MeterInfo {

    private String vendor;
    private String meterId;
    private String medium;
    private int address;
    private String comString;
    
    /**
     * The primaryAddress argument is stored as address and returned by getAddress.
     */
    public MeterInfo(String vendor, String meterId, String medium, int primaryAddress, String comString) {
	this.vendor = vendor;
	this.meterId = meterId;
	this.medium = medium;
	this.address = primaryAddress;
	this.comString = comString;
    }

    public String getVendor() {
	return vendor;
    }

    public String getMeterId() {
	return meterId;
    }

    public String getMedium() {
	return medium;
    }

    public int getAddress() {
	return address;
    }
    
    public String getComString() {
	return comString;
    }
}
