/*
 * One device entry: every XML attribute kept as a string in an insertion-ordered map, plus the
 * list of its channels. The typed getters parse on each call, and the setters only write the map.
 * toElement writes the attributes and then each channel as a child element, and this is how
 * persist saves a device.
 */
package org.obmetec.core.datamanager.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.obmetec.core.driver.DeviceURI;
import org.obmetec.core.measurement.ChannelIdentifier;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A device element of devices.xml: its attributes (name, url, samplingPeriod in ms, ...) and its
 * channels.
 */
public class DeviceConfiguration {

	/**
	 * In milliseconds; used when samplingPeriod is absent.
	 */
	private static final long DEFAULT_SAMPLING_PERIOD = 1000;

	private Map<String, String> attributes = new LinkedHashMap<String, String>();
	private List<ChannelConfiguration> channels = new ArrayList<ChannelConfiguration>();

	DeviceConfiguration(String name) {
		attributes.put("name", name);
	}

	DeviceConfiguration(Element element) {
		attributes = ConfigurationService.attributes(element);
		// Channel elements are collected at any depth below the device, in document order.
		NodeList nodes = element.getElementsByTagName("channel");
		for (int i = 0; i < nodes.getLength(); i++) {
			channels.add(new ChannelConfiguration((Element) nodes.item(i)));
		}
	}

	Element toElement(Document document) {
		Element element = ConfigurationService.element(document, "device", attributes);
		for (ChannelConfiguration channel : channels) {
			element.appendChild(channel.toElement(document));
		}
		return element;
	}

	public String getName() {
		return attributes.get("name");
	}

	/**
	 * Null for a device without a URL.
	 */
	public DeviceURI getUrl() {
		String url = attributes.get("url");
		// A URL with fewer than three colon-separated parts makes DeviceURI throw
		// IllegalArgumentException.
		return url == null ? null : new DeviceURI(url);
	}

	public long getSamplingPeriod() {
		String period = attributes.get("samplingPeriod");
		// A value that is not a whole number throws NumberFormatException.
		return period == null ? DEFAULT_SAMPLING_PERIOD : Long.parseLong(period);
	}

	public List<ChannelIdentifier> getChannelIdentifierList() {
		return new ArrayList<ChannelIdentifier>(channels);
	}

	public ChannelConfiguration createChannel(String label) {
		// Labels are not checked for uniqueness here, though DataManager keys storages by them.
		ChannelConfiguration channel = new ChannelConfiguration(label);
		channels.add(channel);
		return channel;
	}

	public void setDescription(String description) {
		attributes.put("description", description);
	}

	public void setMeterUrl(String url) {
		// Stored under "url", which getUrl reads.
		attributes.put("url", url);
	}

	public void setVendorID(String vendorID) {
		attributes.put("vendorID", vendorID);
	}

	public void setDeviceID(String deviceID) {
		attributes.put("deviceID", deviceID);
	}
}
