/*
 * Runs as a thread that, at a configured interval, rewrites a one-line snapshot of every storage's
 * current value through a temporary file and a rename. It also acts as a data-manager listener
 * that collects incoming values by label and appends a row to a per-day data file each time the
 * event timestamp moves on. Construction snapshots the data manager's device directory into a list
 * of storage/value pairs, then reads settings from the given dictionary, falling back to system
 * properties. initialized() and updated() rebuild that list. Event collection and row saving share
 * the writer's monitor.
 */
package org.obmetec.mux.writer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.Dictionary;
import java.util.Formatter;
import java.util.List;
import java.util.Vector;

import org.obmetec.core.datamanager.Authentication;
import org.obmetec.core.datamanager.DataManager;
import org.obmetec.core.datamanager.DataManagerListener;
import org.obmetec.core.datamanager.DataStorage;
import org.obmetec.core.measurement.ChannelIdentifier;
import org.osgi.framework.BundleContext;

public class CurrentDataFileWriter extends Thread implements
		DataManagerListener {

	private DataManager dataManager;
	/**
	 * Labels from the data manager's device directory; their order fixes the column order in both
	 * output files.
	 */
	private List<String> directory;

	/**
	 * One pair per label in directory, in the same order; value holds the reading received since
	 * the last saved row, or null.
	 */
	private Vector<StorageValuePair> data;

	private class Value {
		long timestamp;
		double value;
	}

	private class StorageValuePair {
		DataStorage storage;
		Value value;
	}

	/**
	 * Milliseconds that run() sleeps between snapshot writes.
	 */
	private long writingInterval;
	private String curDataFilename;
	/**
	 * Volatile because the tracker clears it from another thread while run() polls it.
	 */
	private volatile boolean running = true;
	/**
	 * Gates snapshot writing in run(); set true only when configure succeeded, and re-derived from
	 * configured in initialized().
	 */
	private boolean writing = false;
	private boolean configured = false;
	/**
	 * Null until configure finds a directory; while it is null, storingDataEvent ignores every
	 * event.
	 */
	private String dataFileDir = null;
	/**
	 * Timestamp in ms of the row being collected; 0 means no event has arrived yet.
	 */
	private long currentTimestamp = 0;
	/**
	 * Optional formatter for data-file values; when null, doubles print in their default string
	 * form.
	 */
	private DecimalFormat decimalFormat = null;

	DataManagerTracker storeTracker;
	
	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	/**
	 * Builds the storage list first, then configures. Any exception from configure (missing
	 * property, non-numeric interval, bad pattern) leaves writing false, so the thread runs but
	 * writes no snapshots.
	 */
	public CurrentDataFileWriter(BundleContext bc, DataManagerTracker tracker, Dictionary<?, ?> properties) {
		this.storeTracker = tracker;
		
		updateDataConfig();

		try {
			configure(properties);
			writing = configured = true;
		} catch (Exception e) {
			writing = false;
		}
	}

	/**
	 * Fetches the data manager from the tracker and replaces data with a fresh list holding one
	 * pair per directory label and no pending value. Credentials come from system properties with
	 * built-in defaults. Values collected but not yet saved are discarded.
	 */
	private void updateDataConfig() {
		dataManager = storeTracker.getDataManager();
		directory = dataManager.getDeviceDirectory();
		data = new Vector<StorageValuePair>();
		
		Authentication auth = new Authentication(System.getProperty("org.obmetec.mux.writer.user", "root"),
				System.getProperty("org.obmetec.mux.writer.password", "context"));

		for (String label : directory) {
			StorageValuePair svp = new StorageValuePair();
			svp.storage = dataManager.getDataStorage(label, auth);
			svp.value = null;
			data.add(svp);
		}
	}

	/**
	 * Each setting is looked up first in the dictionary, then in system properties. The directory,
	 * the current-data filename and the interval are required; the number format is optional.
	 */
	private void configure(Dictionary<?, ?> properties) throws Exception {
		dataFileDir = (String) properties.get("org.obmetec.mux.writer.data.directory");
		if (dataFileDir == null) {
			dataFileDir = System.getProperty("org.obmetec.mux.writer.data.directory");
		}
		if (dataFileDir == null) {
			System.out.println("Property org.obmetec.mux.writer.data.directory undefined: won't run!");
			throw new Exception("Property org.obmetec.mux.writer.data.directory undefined!");			
		}
		
		// Ensures a trailing slash so saveData can append the file name directly, e.g. /var/data
		// becomes /var/data/.
		if (!dataFileDir.endsWith("/")) dataFileDir += "/";
		
		curDataFilename = (String) properties.get("org.obmetec.mux.writer.currentdata.filename");
		if (curDataFilename == null) {
			curDataFilename = System.getProperty("org.obmetec.mux.writer.currentdata.filename");
		}
		if (curDataFilename == null) {
			System.out.println("Property org.obmetec.mux.writer.currentdata.filename undefined: won't run!");
			throw new Exception("Property org.obmetec.mux.writer.currentdata.filename undefined!");
		}
		
		String strInterval = (String) properties.get("org.obmetec.mux.writer.currentdata.interval");
		if (strInterval == null) {
			strInterval = System.getProperty("org.obmetec.mux.writer.currentdata.interval");
		}
		if (strInterval == null) {
			throw new Exception("Property org.obmetec.mux.writer.currentdata.interval undefined!");
		}
		// A NumberFormatException here propagates and disables writing.
		writingInterval = Long.parseLong(strInterval);
		
		String decimalFormatStr = (String) properties.get("org.obmetec.mux.writer.format");
		if (decimalFormatStr == null) {
			decimalFormatStr = System.getProperty("org.obmetec.mux.writer.format");
		}
		if (decimalFormatStr != null) {
			decimalFormat = new DecimalFormat(decimalFormatStr);
			DecimalFormatSymbols dfs = decimalFormat.getDecimalFormatSymbols();
			// Forces '.' as the decimal separator whatever the default locale, e.g. pattern 0.00
			// gives 3.14 rather than 3,14.
			dfs.setDecimalSeparator('.');
			decimalFormat.setDecimalFormatSymbols(dfs);
		}
	}

	@Override
	public void run() {
		// Derived once per thread start; a changed filename takes effect only with a new writer.
		String tmpFilename = curDataFilename + ".tmp";

		while (running) {
			if (writing) {
				FileOutputStream fos = null;
				try {

					fos = new FileOutputStream(tmpFilename);
					// Exclusive lock on the temp file, released when the stream is closed below.
					fos.getChannel().lock();
					PrintStream ps = new PrintStream(fos);

					Calendar cal = Calendar.getInstance();

					// yy mm dd
					int year = cal.get(Calendar.YEAR) - 2000;
					// Calendar months are zero-based, hence +1; the year is offset from 2000 to
					// fit two digits.
					int month = cal.get(Calendar.MONTH) + 1;
					int day = cal.get(Calendar.DAY_OF_MONTH);
					ps.printf("DATE[YYMMDD]: %02d%02d%02d ", year, month, day);

					// hh mm ss
					int h = cal.get(Calendar.HOUR_OF_DAY);
					int m = cal.get(Calendar.MINUTE);
					int s = cal.get(Calendar.SECOND);
					ps.printf("TIME[HHMMSS]: %02d%02d%02d ", h, m, s);
					// Whole seconds since the epoch, truncated.
					ps.printf("TIME_DEC[s]: %d ",
							cal.getTimeInMillis() / 1000);

					for (StorageValuePair svp : data) {
						ps.print(svp.storage.getDataId().getLabel() + ": ");
						// Uses each storage's own current value, not the pending values gathered
						// by storingDataEvent; a storage without one prints null.
						if (svp.storage.getCurrentValue() != null) {
							ps.print(svp.storage.getCurrentValue().getValue()
									+ " ");
						} else {
							ps.print("null ");
						}
					}
					ps.println();

					ps.close();
					// Closed before the rename so the content is flushed and the lock released.
					fos.close();

					// rename file
					File tmpFile = new File(tmpFilename);
					// The line is complete in the temp file before it appears under the configured
					// name.
					tmpFile.renameTo(new File(curDataFilename));

				} catch (Exception e1) {
					System.err.println(new Date().toString() + ": Caught exception:");
					e1.printStackTrace();
				} finally {
					try {
						// Covers exception paths where the stream was not yet closed.
						if (fos != null) fos.close();
					} catch (IOException e) {
					}
				}				
			}
			
			try {
				// An interrupt from stopWriter only cuts the sleep short; the loop then exits
				// because running is false.
				Thread.sleep(writingInterval);
			} catch (InterruptedException e) {
			}
		}
	}

	@Override
	public void initialized() {
		updateDataConfig();
		writing = configured;
	}

	@Override
	public void updated() {
		updateDataConfig();
	}

	/**
	 * Appends one row for currentTimestamp to YYMMDD.dat in dataFileDir, creating the file with a
	 * header first. Columns follow data order: a label with no pending value prints '-', and any
	 * other prints its value, which is then cleared so the next row starts empty. E.g. at 10:15:00
	 * with A=1.5 and B unset, the row is 101500, the epoch seconds, 1.5 and -.
	 */
	private synchronized void saveData() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(currentTimestamp));

		Formatter formatter = new Formatter();
		formatter.format("%s%02d%02d%02d.dat", dataFileDir,
				cal.get(Calendar.YEAR) - 2000, cal.get(Calendar.MONTH) + 1,
				cal.get(Calendar.DAY_OF_MONTH));

		String filename = formatter.toString();

		File file = new File(filename);
		// The name comes from the row's own timestamp, so rows after midnight go to a new file
		// with its own header.
		if (!file.exists()) {
			file = createNewFileWithHeader(filename);
		}

		FileOutputStream fos;
		try {
			fos = new FileOutputStream(filename, true);

			PrintStream ps = new PrintStream(fos);

			int h = cal.get(Calendar.HOUR_OF_DAY);
			int m = cal.get(Calendar.MINUTE);
			int s = cal.get(Calendar.SECOND);
			ps.printf("%02d%02d%02d ", h, m, s);
			ps.print(currentTimestamp / 1000);
			ps.print(" ");

			for (StorageValuePair svp : data) {
				if (svp.value == null) {
					ps.print("-");
				} else {
					if (decimalFormat == null) {
						ps.print(svp.value.value);						
					} else {
						ps.print(decimalFormat.format(svp.value.value));
					}
					svp.value = null;
				}
				ps.print(" ");
			}
			ps.println();

			fos.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes a header line listing the column labels in data order, then a lone '#' line. Returns
	 * null on I/O failure; saveData ignores the result and appends anyway.
	 */
	private File createNewFileWithHeader(String filename) {
		File file = new File(filename);
		try {
			file.createNewFile();

			FileOutputStream fos = new FileOutputStream(filename);
			PrintStream ps = new PrintStream(fos);

			ps.print("#TIME TIME_DEC ");
			for (StorageValuePair svp : data) {
				ps.print(svp.storage.getDataId().getLabel());
				ps.print(" ");
			}
			ps.println();
			ps.println("#");

			fos.close();
			return file;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * The first event sets currentTimestamp. An event with a different timestamp first saves the
	 * pending row, then takes over as the current timestamp. Every pair whose label matches then
	 * receives the value. E.g. events (A,t1), (B,t1), (A,t2): the t2 event saves row t1 holding A
	 * and B, leaving A pending for t2. A repeated label within one timestamp overwrites the
	 * earlier value.
	 */
	@Override
	public synchronized void storingDataEvent(String label, long timestamp,
			double value) {

		if (dataFileDir != null) {
			if (currentTimestamp > 0) {
				// Timestamp changed
				if (timestamp != currentTimestamp) {
					saveData();
					currentTimestamp = timestamp;
				}
			} else {
				currentTimestamp = timestamp;
			}

			for (StorageValuePair svp : data) {
				String storageLabel = svp.storage.getDataId().getLabel();
				// The reference check matches when both labels are null; otherwise equals decides.
				if (storageLabel == label || (label != null && label.equals(storageLabel))) {
					svp.value = new Value();
					svp.value.timestamp = timestamp;
					svp.value.value = value;
				}
			}
		}
	}

	@Override
	public void stateChanged(ChannelIdentifier id, org.obmetec.core.measurement.State newState) {
		// unused
	}

}
