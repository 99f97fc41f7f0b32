/*
 * Exercises a CAN connection on interface can0 by hand. main creates an SDO client before
 * connecting, uploads two objects, prints each returned byte array as hex, then keeps the
 * connection open for ten seconds before closing it. main_old drives the same kind of transfer
 * through a numbered state loop that issues one request per pass and reads frames for 100 ms
 * between passes.
 */
import java.io.IOException;

import org.obmetec.canopen.exception.NoDeviceException;
import org.obmetec.canopen.lib.CANopenLib;
import org.obmetec.canopen.lib.SDOClient;

public class Main
{

	public static void main_old(String[] args) throws NoDeviceException,
			IOException
	{
		boolean finish = false;
		int state = 1;
		int new_state = 1;
		int loop_count = 0;

		// Open connection
		CANopenLib connection = new CANopenLib();
		connection.connect("can0");

		// Transfer some SDO
		do
		{
			if (state == 1)
			{
				connection.sendSDOUploadInitiate((byte) 2, 0x6011, (short) 2);
				new_state = 2;
			} else if (state == 2)
			{
				connection.sendSDOUploadSegment((byte) 2, false);
				new_state = 3;
			} else if (state == 3)
			{
				connection.sendSDOUploadSegment((byte) 2, true);
				new_state = 4;
			}
			// This is checked after the sends, so state 4 takes effect one pass after the last
			// segment request, which gives one more 100 ms read before the loop exits.
			if (state == 4)
			{
				finish = true;
			}
			state = new_state;

			// Sleep and show received CAN messages
			connection.readFrameWithTimeout(100);
			loop_count++;
		} while (!finish);

		// Close connection
		connection.close();

	}

	/**
	 * Prints each byte as two hex digits, and %02x on a byte prints its unsigned value, so -1
	 * prints ff.
	 */
	private static void printArray(byte[] array) {
		for (int i=0; i < array.length; i++) {
			System.out.printf("%02x ", array[i]);
		}
		System.out.println();
		
	}
	
	public static void main(String[] args) throws NoDeviceException,
			IOException {
		boolean finish = false;

		// Open connection
		CANopenLib connection = new CANopenLib();
		SDOClient sdoClient = connection.newSDOClient(2);
		connection.connect("can0");

		byte[] data;
		// A null result skips printing, so only arrays that came back are shown.
		if ((data = sdoClient.uploadData(2, 0x6011, 2)) != null){
			System.out.print("Upload data finished: ");
			printArray(data);
		}
		// Transfer some SDO
		if ((data = sdoClient.uploadData(2, 0x600C, 2)) != null){
			System.out.print("Upload data finished!");
			printArray(data);
		}
		
		
		try {
			Thread.sleep(10000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Close connection
		connection.close();
	}

}
