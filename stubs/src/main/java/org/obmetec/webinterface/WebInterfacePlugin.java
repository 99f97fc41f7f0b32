package org.obmetec.webinterface;

import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An application of the web interface, registered as an OSGi service and served under
 * /<application alias>.
 */
public interface WebInterfacePlugin {

	/** Resource aliases to the resource folders they serve. */
	Hashtable<String, String> getResources();

	String getApplicationAlias();

	String getApplicationName();

	String getApplicationDescription();

	View getContentView(HttpServletRequest request, PluginContext context);

	boolean handleSecurity(HttpServletRequest request, HttpServletResponse response) throws IOException;

	URL getResource(String name);

	/** Null leaves the type to the host. */
	String getMimeType(String name);

	PluginCategory getCategory();
}
