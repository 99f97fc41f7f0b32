/*
 * Round-trips a configuration through the device file. It builds a device and a channel in memory,
 * persists them, and checks the listener order and the written unit name. Then a new service reads
 * the file back. It works on conf/devices.xml under the working directory.
 */
package org.obmetec.core.datamanager.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.obmetec.core.measurement.ChannelIdentifier;
import org.obmetec.core.measurement.Unit;

public class ConfigurationServiceTest {

	@Test
	public void persistWritesWhatIsReadBackAndCallsTheListenersInOrder() throws Exception {
		new File("conf").mkdirs();
		// Deleted so the first service starts empty and get(0) below is this device.
		new File("conf/devices.xml").delete();
		ConfigurationService service = new ConfigurationService();
		DeviceConfiguration device = service.createDevice("meter");
		device.setMeterUrl("mbus:/dev/ttyS0:p5");
		ChannelConfiguration channel = device.createChannel("energy");
		channel.setObjectLocator("mbus:04/03");
		channel.setUnit(Unit.WATT_HOUR);
		channel.setStoringStartTime(new Date(0));
		List<String> calls = new ArrayList<String>();
		service.registerListener(() -> calls.add("first"));
		service.registerListener(() -> calls.add("second"));

		service.persist();

		assertEquals(List.of("first", "second"), calls);
		assertTrue(new String(Files.readAllBytes(new File("conf/devices.xml").toPath())).contains("unit=\"WATT_HOUR\""));
		// A fresh service reads only the file, so these checks see exactly what persist wrote.
		DeviceConfiguration read = new ConfigurationService().getDevices().get(0);
		assertEquals("meter", read.getName());
		assertEquals("mbus:/dev/ttyS0:p5", read.getUrl().toString());
		// No sampling period was set, so the default of 1000 applies.
		assertEquals(1000, read.getSamplingPeriod());
		ChannelIdentifier readChannel = read.getChannelIdentifierList().get(0);
		assertEquals("energy", readChannel.getLabel());
		assertEquals("mbus:04/03", readChannel.getObjectLocator());
	}
}
