/*
 * Holds the device list in memory, loaded once from conf/devices.xml under the working directory.
 * Devices and channels are edited through the objects that createDevice and getDevices return.
 * Nothing is written until persist rebuilds the whole file from the list and then notifies each
 * registered listener. The static attributes and element helpers move attributes between maps and
 * DOM elements for the device and channel classes.
 */
package org.obmetec.core.datamanager.config;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * The device configuration, read from conf/devices.xml and written back there by persist().
 */
public class ConfigurationService {

	private static Logger logger = Logger.getLogger(ConfigurationService.class);
	private static final File FILE = new File("conf/devices.xml");

	private List<DeviceConfiguration> devices = new ArrayList<DeviceConfiguration>();
	private List<ConfigurationListener> listeners = new ArrayList<ConfigurationListener>();

	public ConfigurationService() throws Exception {
		// With no file the list starts empty; a file that fails to parse makes the constructor
		// throw.
		if (FILE.exists()) {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(FILE);
			// Device elements are found at any depth, in document order.
			NodeList nodes = document.getElementsByTagName("device");
			for (int i = 0; i < nodes.getLength(); i++) {
				devices.add(new DeviceConfiguration((Element) nodes.item(i)));
			}
		}
	}

	public synchronized List<DeviceConfiguration> getDevices() {
		// A new list of the same device objects, so edits to them are saved by the next persist.
		return new ArrayList<DeviceConfiguration>(devices);
	}

	public synchronized DeviceConfiguration createDevice(String name) {
		DeviceConfiguration device = new DeviceConfiguration(name);
		devices.add(device);
		return device;
	}

	public synchronized void registerListener(ConfigurationListener listener) {
		listeners.add(listener);
	}

	/**
	 * Writes the configuration, then calls the listeners in the order they registered.
	 */
	public void persist() {
		synchronized (this) {
			try {
				Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
				Element root = document.createElement("devices");
				document.appendChild(root);
				for (DeviceConfiguration device : devices) {
					root.appendChild(device.toElement(document));
				}
				Transformer transformer = TransformerFactory.newInstance().newTransformer();
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				transformer.transform(new DOMSource(document), new StreamResult(FILE));
			} catch (Exception e) {
				// A failed write is only logged, and the listeners below are still called.
				logger.error("Writing " + FILE + " failed: " + e.getMessage());
			}
		}
		// The listeners are called outside the lock and on a copy, so a listener may register
		// another one without breaking the loop.
		for (ConfigurationListener listener : new ArrayList<ConfigurationListener>(listeners)) {
			listener.configurationChanged();
		}
	}

	static Map<String, String> attributes(Element element) {
		Map<String, String> attributes = new LinkedHashMap<String, String>();
		NamedNodeMap nodes = element.getAttributes();
		for (int i = 0; i < nodes.getLength(); i++) {
			attributes.put(nodes.item(i).getNodeName(), nodes.item(i).getNodeValue());
		}
		return attributes;
	}

	static Element element(Document document, String name, Map<String, String> attributes) {
		Element element = document.createElement(name);
		for (Map.Entry<String, String> attribute : attributes.entrySet()) {
			// Null values are skipped, so an unset attribute is absent from the file rather than
			// empty.
			if (attribute.getValue() != null) {
				element.setAttribute(attribute.getKey(), attribute.getValue());
			}
		}
		return element;
	}
}
