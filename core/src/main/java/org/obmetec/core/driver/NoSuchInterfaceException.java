/*
 * Checked exception without a message, declared by a driver's configureInterface.
 */
package org.obmetec.core.driver;

public class NoSuchInterfaceException extends Exception {
	private static final long serialVersionUID = 1L;
}
