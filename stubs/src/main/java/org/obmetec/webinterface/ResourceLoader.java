package org.obmetec.webinterface;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.osgi.framework.BundleContext;

/**
 * Reads a plugin's templates from its bundle.
 */
public class ResourceLoader {

	private BundleContext context;

	public ResourceLoader(BundleContext context) {
		this.context = context;
	}

	/**
	 * Null when the bundle has no such resource.
	 */
	public String getResourceAsString(String name) {
		URL url = context.getBundle().getResource(name);
		if (url == null) {
			return null;
		}
		try (InputStream in = url.openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}
}
