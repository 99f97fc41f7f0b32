/*
 * One channel entry of the device file, read from and written back to a DOM element. The label and
 * objectLocator live in the inherited fields, and every other attribute lives in an
 * insertion-ordered map of strings. The setters change only memory until the service persists.
 */
package org.obmetec.core.datamanager.config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.obmetec.core.measurement.ChannelIdentifier;
import org.obmetec.core.measurement.Unit;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A channel element of devices.xml: label, objectLocator and the further attributes set here.
 */
public class ChannelConfiguration extends ChannelIdentifier {

	private Map<String, String> attributes = new LinkedHashMap<String, String>();

	ChannelConfiguration(String label) {
		super(label, null);
	}

	ChannelConfiguration(Element element) {
		// getAttribute gives an empty string for a missing attribute, so hasAttribute keeps an
		// absent locator null.
		super(element.getAttribute("label"), element.hasAttribute("objectLocator") ? element
				.getAttribute("objectLocator") : null);
		attributes = ConfigurationService.attributes(element);
		// The fields hold these two, and a copy left in the map would overwrite them in toElement.
		attributes.remove("label");
		attributes.remove("objectLocator");
	}

	Element toElement(Document document) {
		Map<String, String> all = new LinkedHashMap<String, String>();
		all.put("label", label);
		// A null locator is left out of the written element.
		all.put("objectLocator", objectLocator);
		all.putAll(attributes);
		return ConfigurationService.element(document, "channel", all);
	}

	public void setObjectLocator(String objectLocator) {
		this.objectLocator = objectLocator;
	}

	public void setDescription(String description) {
		attributes.put("description", description);
	}

	/** In seconds. */
	public void setStoringPeriod(int storingPeriod) {
		attributes.put("storingPeriod", String.valueOf(storingPeriod));
	}

	public void setStorageType(int storageType) {
		attributes.put("storageType", String.valueOf(storageType));
	}

	public void setUnit(Unit unit) {
		attributes.put("unit", unit.name());
	}

	public void setStoringStartTime(Date time) {
		// Local time, with no zone and no milliseconds.
		attributes.put("storingStartTime", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(time));
	}
}
