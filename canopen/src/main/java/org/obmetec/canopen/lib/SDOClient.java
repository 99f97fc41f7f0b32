package org.obmetec.canopen.lib;

import java.io.IOException;

import org.obmetec.canopen.exception.TimeoutException;

/**
 * SDO uploads through a CANopenLib; the node is given with each upload.
 */
public class SDOClient {

	private CANopenLib lib;

	SDOClient(CANopenLib lib) {
		this.lib = lib;
	}

	/**
	 * The object's bytes, or null when the upload fails.
	 */
	public byte[] uploadData(int node, int index, int subindex) {
		try {
			return lib.getData(node, index, subindex);
		} catch (IOException | TimeoutException e) {
			System.out.println("Upload of " + Integer.toHexString(index) + ":" + subindex + " failed: " + e.getMessage());
			return null;
		}
	}
}
