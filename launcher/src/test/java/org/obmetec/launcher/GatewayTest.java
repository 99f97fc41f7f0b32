package org.obmetec.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.obmetec.core.datamanager.Authentication;
import org.obmetec.core.datamanager.DataManager;
import org.obmetec.core.datamanager.DataManagerListener;
import org.obmetec.core.datamanager.DataStorage;
import org.obmetec.core.datamanager.config.ConfigurationService;
import org.obmetec.core.datamanager.config.DeviceConfiguration;
import org.obmetec.core.driver.DataReceivedListener;
import org.obmetec.core.driver.DeviceDriverInterface;
import org.obmetec.core.driver.DeviceDriverManager;
import org.obmetec.core.driver.DeviceURI;
import org.obmetec.core.driver.NoSuchDriverException;
import org.obmetec.core.measurement.ChannelIdentifier;
import org.obmetec.core.measurement.Measurement;
import org.obmetec.core.measurement.State;
import org.obmetec.core.measurement.Unit;
import org.obmetec.stubs.CanBusStandIn;
import org.obmetec.stubs.MBusMeterStandIn;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;

/**
 * The program as the launcher starts it, with its settings under target/conf.
 */
public class GatewayTest {

	static Framework framework;
	static CanBusStandIn bus;
	static Process socat;
	/**
	 * Both ends of the pty pair as absolute paths; TOOL is also the serial device passed to the
	 * web tool and expected back in its pages.
	 */
	static final String METER = new File("mbus-meter").getAbsolutePath();
	static final String TOOL = new File("mbus-tool").getAbsolutePath();
	static BundleContext context;
	/**
	 * Set by the test thread and read by whichever thread calls the driver proxy, hence volatile.
	 */
	static volatile boolean failReads = false;

	@BeforeClass
	public static void start() throws Exception {
		// data is emptied so the daily-file test finds exactly one file matching its pattern.
		new File("conf").mkdirs();
		new File("data").mkdirs();
		for (File file : new File("data").listFiles()) {
			file.delete();
		}
		write("conf/devices.xml", "<devices><device name='demo'><channel label='wagoOutput'/></device>"
				+ "<device name='t' url='test:bus:1' samplingPeriod='100'><channel label='t1' objectLocator='1'/>"
				+ "</device><device name='ds404' url='canopen:can0:2' samplingPeriod='200'>"
				+ "<channel label='canInt16' objectLocator='1'/><channel label='canInt32' objectLocator='2'/>"
				+ "</device><device name='refused' url='canopen:can9:2'><channel label='can9' objectLocator='1'/>"
				+ "</device></devices>");
		write("conf/org.obmetec.mux.filewriter.cfg", "org.obmetec.mux.writer.data.directory = data\n"
				+ "org.obmetec.mux.writer.currentdata.filename = data/current.dat\n"
				+ "org.obmetec.mux.writer.currentdata.interval = 200\n");
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Set before Launcher.start, so it is in place when the activators run.
		System.setProperty("org.obmetec.canopen.port", String.valueOf(port));
		bus = new CanBusStandIn("../../stubs/canopen-dictionary.txt", port, List.of("can0"));
		// The meters answer on one end of a pty pair, the web tool opens the other.
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + METER, "pty,raw,echo=0,link=" + TOOL)
				.redirectErrorStream(true).redirectOutput(new File("socat.log")).start();
		await("the pty pair", () -> new File(METER).exists() && new File(TOOL).exists());
		new MBusMeterStandIn("../../stubs/mbus-meters.txt", METER);
		try (ServerSocket socket = new ServerSocket(0)) {
			// Same free-port step for the web interface; get reads this property back to build its
			// URLs.
			System.setProperty("org.obmetec.webinterface.port", String.valueOf(socket.getLocalPort()));
		}
		framework = Launcher.start();
		context = framework.getBundleContext();
	}

	@AfterClass
	public static void stop() throws Exception {
		framework.stop();
		framework.waitForStop(10000);
		bus.close();
		socat.destroy();
	}

	static void write(String name, String text) throws Exception {
		Files.write(new File(name).toPath(), text.getBytes());
	}

	static String read(String name) throws Exception {
		File file = new File(name);
		// A missing file reads as an empty string, so await conditions can poll before the file
		// exists.
		return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
	}

	static void await(String what, Callable<Boolean> condition) throws Exception {
		// Polls every 50 ms for up to 15 s, then fails with what it waited for; an exception from
		// the condition ends the wait at once.
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			if (condition.call()) {
				return;
			}
		}
		fail("Timed out waiting for " + what);
	}

	/**
	 * The web interface's answer to a GET of path with the query parameters given as name, value, ...
	 */
	static String get(String path, String... parameters) throws Exception {
		StringBuilder url = new StringBuilder("http://localhost:" + System.getProperty("org.obmetec.webinterface.port")
				+ path + "?");
		for (int i = 0; i < parameters.length; i += 2) {
			url.append(URLEncoder.encode(parameters[i], StandardCharsets.UTF_8)).append('=').append(
					URLEncoder.encode(parameters[i + 1], StandardCharsets.UTF_8)).append('&');
		}
		return new String(new URL(url.toString()).openStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	static <T> T service(Class<T> type) {
		// Uses the one reference the registry returns for the interface name and never ungets the
		// service.
		return type.cast(context.getService(context.getServiceReference(type.getName())));
	}

	/**
	 * A driver service answering each read with value 42 for every channel, or error 1 while
	 * failReads is set; calls records the URIs it was asked for.
	 */
	static ServiceRegistration registerDriver(String id, List<String> calls) {
		Object driver = Proxy.newProxyInstance(GatewayTest.class.getClassLoader(),
				new Class<?>[] { DeviceDriverInterface.class }, (proxy, method, args) -> {
					if (method.getName().equals("getDriverID")) {
						return id;
					}
					if (method.getName().equals("readDeviceAsync")) {
						// The arguments are the URI, the channel list, the listener and a value
						// handed back unchanged as the callback's first argument.
						calls.add(args[0].toString());
						DataReceivedListener callback = (DataReceivedListener) args[2];
						List<Measurement> data = new ArrayList<Measurement>();
						for (Object channel : (List<?>) args[1]) {
							data.add(new Measurement((ChannelIdentifier) channel, 42, Unit.UNKNOWN, System
									.currentTimeMillis()));
						}
						if (callback != null && failReads) {
							callback.readoutError(args[3], 1);
						} else if (callback != null) {
							callback.dataReceived(args[3], data);
						}
					}
					// Every other method gives null, except hashCode: a null result for a
					// primitive return type would make the proxy throw NullPointerException.
					return method.getName().equals("hashCode") ? System.identityHashCode(proxy) : null;
				});
		return context.registerService(DeviceDriverInterface.class.getName(), driver, null);
	}

	@Test
	public void driverManagerDispatchesByDriverID() throws Exception {
		DeviceDriverManager manager = service(DeviceDriverManager.class);
		List<String> first = new ArrayList<String>();
		List<String> second = new ArrayList<String>();
		ServiceRegistration firstRegistration = registerDriver("dup", first);
		ServiceRegistration secondRegistration = registerDriver("dup", second);
		DeviceURI url = new DeviceURI("dup:bus:3");

		// The later driver replaces the earlier; the earlier going away leaves it in place.
		manager.readDeviceAsync(url, new ArrayList<ChannelIdentifier>(), (DataReceivedListener) null, null);
		firstRegistration.unregister();
		manager.readDeviceAsync(url, new ArrayList<ChannelIdentifier>(), (DataReceivedListener) null, null);
		// The first driver saw neither read, not even the one made while it was still registered.
		assertEquals(0, first.size());
		assertEquals(List.of("dup:bus:3", "dup:bus:3"), second);

		secondRegistration.unregister();
		try {
			manager.readDeviceAsync(url, new ArrayList<ChannelIdentifier>(), null, null);
			fail("no driver left for dup");
		} catch (NoSuchDriverException e) {
		}
	}

	@Test
	public void collectorReadsEveryDeviceIntoItsStorages() throws Exception {
		DataManager dataManager = service(DataManager.class);
		ConfigurationService configuration = service(ConfigurationService.class);
		List<String> calls = new ArrayList<String>();
		List<String> invalid = new ArrayList<String>();
		registerDriver("test", calls);
		// Records the label of each channel whose state changes to invalid.
		context.registerService(DataManagerListener.class.getName(), Proxy.newProxyInstance(getClass()
				.getClassLoader(), new Class<?>[] { DataManagerListener.class }, (proxy, method, args) -> {
			if (method.getName().equals("stateChanged") && args[1] == State.invalid) {
				invalid.add(((ChannelIdentifier) args[0]).getLabel());
			}
			return method.getName().equals("hashCode") ? System.identityHashCode(proxy) : null;
		}), null);
		// The reader started before the driver was there and stopped; persisting a changed
		// configuration restarts the readers on it.
		DeviceConfiguration device = configuration.createDevice("t2");
		// A second device on the test driver, with channel t2 at object locator 1 and no sampling
		// period given.
		device.setMeterUrl("test:bus:2");
		device.createChannel("t2").setObjectLocator("1");
		configuration.persist();

		await("values in both storages", () -> dataManager.getDataStorage("t1", null).getCurrentValue() != null
				&& dataManager.getDataStorage("t2", null).getCurrentValue() != null);
		assertEquals(42, dataManager.getDataStorage("t2", null).getCurrentValue().getValue(), 0);
		int before = calls.size();
		Thread.sleep(500);
		// t alone, sampled every 100 ms, gives about five reads in 500 ms; demanding three leaves
		// room for timing.
		assertTrue("read every sampling period", calls.size() >= before + 3);

		failReads = true;
		await("storages invalid", () -> invalid.contains("t1") && invalid.contains("t2") && invalid.contains("can9"));
		// Cleared again because the flag is static and shared with reads made after this test.
		failReads = false;
	}

	@Test
	public void canopenDriverReadsBothChannelsScaled() throws Exception {
		DataManager dataManager = service(DataManager.class);
		await("both CANopen channels", () -> dataManager.getDataStorage("canInt16", null).getCurrentValue() != null
				&& dataManager.getDataStorage("canInt32", null).getCurrentValue() != null);
		assertEquals(12.34, dataManager.getDataStorage("canInt16", null).getCurrentValue().getValue(), 1e-9);
		assertEquals(123.456, dataManager.getDataStorage("canInt32", null).getCurrentValue().getValue(), 1e-9);
	}

	@Test
	public void storageAcceptsOnlyItsOwnChannel() {
		DataStorage storage = service(DataManager.class).getDataStorage("wagoOutput", new Authentication("", ""));
		// A measurement for another channel is refused with false and one for the storage's own
		// data ID accepted; a label with no configured channel gives no storage at all.
		assertFalse(storage.addMeasurement(new Measurement(new ChannelIdentifier("other", null), 5, Unit.UNKNOWN, 1)));
		assertTrue(storage.addMeasurement(new Measurement(storage.getDataId(), 5, Unit.UNKNOWN, 1)));
		assertNull(service(DataManager.class).getDataStorage("other", null));
	}

	@Test
	public void demoTogglesWagoOutputIntoTheWritersFiles() throws Exception {
		await("rows of both values in the daily file", () -> {
			// Daily files are six digits plus .dat, which current.dat and edited.dat do not match;
			// exactly one must exist, relying on the emptied data directory.
			File[] daily = new File("data").listFiles((dir, name) -> name.matches("\\d{6}\\.dat"));
			// (?s) lets . span lines: after the header naming wagoOutput and a lone # line, one
			// row must hold 1.0 and a later one 0.0, so the output was written in both states.
			return daily.length == 1 && read(daily[0].getPath()).matches("(?s)#TIME TIME_DEC wagoOutput .*\n#\n.*"
					+ "\\d{6} \\d+ 1\\.0 .*\\d{6} \\d+ 0\\.0 .*");
		});
	}

	@Test
	public void writerRestartsOnAnEditedCfg() throws Exception {
		await("current-data file", () -> read("data/current.dat").contains("wagoOutput: "));
		write("conf/org.obmetec.mux.filewriter.cfg", "org.obmetec.mux.writer.data.directory = data\n"
				+ "org.obmetec.mux.writer.currentdata.filename = data/edited.dat\n"
				+ "org.obmetec.mux.writer.currentdata.interval = 200\n");
		// Moves the modification time 5 s ahead so it differs from the first write's even when
		// both fall in the same timestamp tick.
		new File("conf/org.obmetec.mux.filewriter.cfg").setLastModified(System.currentTimeMillis() + 5000);
		await("the edited file name", () -> new File("data/edited.dat").exists());
		String first = read("data/edited.dat");
		// The content must change after the first read, showing the writer keeps rewriting the
		// file under its new name.
		await("rewritten every interval", () -> !read("data/edited.dat").equals(first));
	}

	@Test
	public void webToolListsItselfAndServesItsPages() throws Exception {
		assertTrue(get("/").contains("M-Bus Tool</a>: Tool to configure the M-Bus driver. (TOOL)"));
		String main = get("/mbuswebtool/");
		assertTrue(main, main.contains("Serial ports:") && main.contains("name=\"serialdevice\"")
				&& main.contains("name=\"mbusaddr\"") && main.contains("href=\"/mbuswebtool/css/style.css\""));
		assertTrue(get("/mbuswebtool/css/style.css").contains("border-collapse"));
	}

	@Test
	public void readMeterAndAddMeter() throws Exception {
		String meter = get("/mbuswebtool/readmeter", "serialdevice", TOOL, "mbusaddr", "p1");
		for (String shown : new String[] { "<td>ABC</td>", "<td>12345678</td>", "<td>4 heat</td>", "<td>1</td>",
				"<td>04/06</td>", "value=\"ENERGY INST_VAL\"", "<td>1234000.0</td>", "<td>Wh<", "<td>02/5B</td>",
				"<td>°C<", "value=\"Unknown Channel\"" }) {
			assertTrue(meter, meter.contains(shown));
		}
		assertTrue(get("/mbuswebtool/readmeter", "serialdevice", TOOL, "mbusaddr", "p9").contains("Timeout!"));

		get("/mbuswebtool/readmeter", "serialdevice", TOOL, "mbusaddr", "p1");
		// addmeter names no meter, so p1 is read again just before it, after the failed p9 read;
		// unit code 30 is expected back as WATT_HOUR.
		assertTrue(get("/mbuswebtool/addmeter", "registers", "04/06", "04/06label", "heatEnergy", "04/06description",
				"Energy", "04/06unitCode", "30").contains("Configured"));
		// The rewritten devices.xml uses double quotes; the device is named by manufacturer and
		// identification number and its URL carries TOOL and p1.
		assertTrue(read("conf/devices.xml").matches("(?s).*<device [^>]*name=\"ABC.12345678\" url=\"mbus:" + TOOL
				+ ":p1\".*<channel description=\"Energy\" label=\"heatEnergy\" objectLocator=\"mbus:04/06\"[^>]*"
				+ "unit=\"WATT_HOUR\".*"));
		// The writer uses current.dat or, once writerRestartsOnAnEditedCfg has run, edited.dat, so
		// both are read.
		await("the writer on the new channel", () -> (read("data/current.dat") + read("data/edited.dat"))
				.contains("heatEnergy: "));
	}

	@Test
	public void scanFindsBothMeters() throws Exception {
		assertTrue(get("/mbuswebtool/scanmeter", "serialdevice", TOOL).contains("M-Bus Tool"));
		await("both addresses", () -> get("/mbuswebtool/scanstatus").contains("Addresses found on " + TOOL + ": p1 p5 "));
		// Finding both does not end the scan; it stays Scanning until stopped.
		assertTrue(get("/mbuswebtool/scanstatus").contains("Scanning"));
		get("/mbuswebtool/scanstop");
		assertTrue(get("/mbuswebtool/scanstatus").contains("No scan running."));

		// A new scan stops the one running, so the stop ends both.
		get("/mbuswebtool/scanmeter", "serialdevice", TOOL);
		await("the first scan", () -> get("/mbuswebtool/scanstatus").contains("Scanning"));
		get("/mbuswebtool/scanmeter", "serialdevice", TOOL);
		await("the second scan", () -> get("/mbuswebtool/scanstatus").contains("Addresses found on " + TOOL + ": p1 "));
		get("/mbuswebtool/scanstop");
		// Checked right after scanstop returns, with no wait, so no MBusScan thread of either scan
		// may still be alive.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			assertFalse(thread.getClass().getSimpleName().equals("MBusScan") && thread.isAlive());
		}
	}
}
