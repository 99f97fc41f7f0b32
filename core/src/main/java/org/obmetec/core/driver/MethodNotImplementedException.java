/*
 * Checked exception without a message, declared by driver and manager methods.
 */
package org.obmetec.core.driver;

public class MethodNotImplementedException extends Exception {
	private static final long serialVersionUID = 1L;
}
