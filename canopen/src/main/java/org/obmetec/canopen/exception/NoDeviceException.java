package org.obmetec.canopen.exception;

/**
 * Checked exception that CANopenDriver turns into NoSuchInterfaceException when configuring an
 * interface.
 */
public class NoDeviceException extends Exception {
	private static final long serialVersionUID = -3793848845729958190L;
	
	public NoDeviceException()
	{
		super();
	}
	
	public NoDeviceException( String msg )
	{
		super( msg );
	}
}
