/*
 * Checked exception with a message, declared by the manager's URI-routed calls.
 */
package org.obmetec.core.driver;

public class NoSuchDriverException extends Exception {
	private static final long serialVersionUID = 1L;

	public NoSuchDriverException(String msg) {
		super(msg);
	}
}
