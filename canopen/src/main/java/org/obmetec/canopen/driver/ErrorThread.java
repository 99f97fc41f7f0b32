/*
 * Delivers a fixed readout error code to a listener when run, which lets CANopenDriver report
 * failures on a new thread.
 */
package org.obmetec.canopen.driver;

import org.obmetec.core.driver.DataReceivedListener;

/**
 * Simple Thread that calls the callback with an errorcode. 
 */
public class ErrorThread implements Runnable{
	
	private DataReceivedListener callback;
	private Object handle;
	private int errorCode;
	
	public ErrorThread(DataReceivedListener callback, Object handle, int errorCode)
	{
		this.errorCode = errorCode;
		this.handle = handle;
		this.callback = callback;
	}

	@Override
	public void run()
	{
		callback.readoutError(this.handle, this.errorCode);
	}

}
