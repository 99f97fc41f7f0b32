package org.obmetec.canopen.exception;

/**
 * Checked exception that CANopenConnection reports to listeners as readout error code 1.
 */
public class TimeoutException extends Exception {
	private static final long serialVersionUID = 6805684384288968974L;
	
	public TimeoutException()
	{
		super();
	}
	
	public TimeoutException( String msg )
	{
		super( msg );
	}
}
