/*
 * Background thread that probes M-Bus primary addresses p0 to p255 on one serial device at 2400
 * baud, 8N1, and records the addresses that answer. Callers set the device, start the thread, then
 * poll the progress, running flag and results, and stopScan ends the loop before the next probe.
 */
package org.obmetec.mbuswebtool.internal;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.obmetec.jmbus.MBusASAP;

public class MBusScan extends Thread {

	private volatile boolean running;
	private String device;
	private List<String> primaryAddresses;
	private int progress = -1;

	public MBusScan() {
		running = false;
	}

	@Override
	public void run() {

		running = true;
		// A thread-safe list, so polling threads can read it while the scan appends to it.
		primaryAddresses = new CopyOnWriteArrayList<String>();
		MBusASAP connection = null;

		try {
			connection = new MBusASAP(device, "2400-8N1");
			progress = 0;
			while (progress < 256 && running) {
				try {
					// An address counts as found only when readMeter returns without throwing.
					connection.readMeter("p" + progress);
					primaryAddresses.add("p" + progress);
					System.out.println("Found address: p" + progress);
				} catch (Exception e) {
				}
				progress++;
			}
			// A value of -1 marks that no scan is in progress; for example, after p255 the
			// progress reaches 256, the loop exits and the value is reset here.
			progress = -1;
		}
		catch(Exception e) {

		}
		finally {
			if (connection != null) {
				connection.closeSerialPort();
			}
			running = false;
		}
	}

	public void stopScan() {
		running = false;
	}

	public List<String> getPrimaryAddresses() {
		return primaryAddresses;
	}

	public int getProgress() {
		return progress;
	}

	public boolean isRunning() {
		return running;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	public String getDevice() {
		return device;
	}
};
