package org.obmetec.webinterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Stand-in for the web interface host: serves every WebInterfacePlugin service on embedded Jetty,
 * at the port of the system property org.obmetec.webinterface.port (default 8080). "/" lists the
 * plugins, "/<alias>/<resource alias>/..." serves the plugin's resources, and any other
 * "/<alias>/<path>" shows the plugin's view, rendered by Velocity.
 */
public class WebInterfaceHost extends HttpServlet implements BundleActivator {

	private static final long serialVersionUID = 1L;

	private ServiceTracker plugins;
	private Server server;
	private VelocityEngine velocity = new VelocityEngine();

	public void start(BundleContext context) throws Exception {
		plugins = new ServiceTracker(context, WebInterfacePlugin.class.getName(), null);
		plugins.open();
		velocity.init();
		server = new Server(Integer.getInteger("org.obmetec.webinterface.port", 8080));
		ServletContextHandler handler = new ServletContextHandler();
		handler.addServlet(new ServletHolder(this), "/*");
		server.setHandler(handler);
		server.start();
	}

	public void stop(BundleContext context) throws Exception {
		server.stop();
		plugins.close();
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String[] path = request.getRequestURI().split("/", 4);
		response.setCharacterEncoding("UTF-8");
		if (path.length < 2 || path[1].isEmpty()) {
			StringBuilder list = new StringBuilder("<html><head><title>Plugins</title></head><body><h1>Plugins</h1><ul>");
			for (WebInterfacePlugin plugin : getPlugins()) {
				list.append(String.format("<li><a href=\"/%s/\">%s</a>: %s (%s)</li>", plugin.getApplicationAlias(), plugin
						.getApplicationName(), plugin.getApplicationDescription(), plugin.getCategory()));
			}
			response.setContentType("text/html");
			response.getWriter().print(list.append("</ul></body></html>"));
			return;
		}
		for (WebInterfacePlugin plugin : getPlugins()) {
			if (plugin.getApplicationAlias().equals(path[1])) {
				serve(plugin, path, request, response);
				return;
			}
		}
		response.sendError(HttpServletResponse.SC_NOT_FOUND);
	}

	private void serve(WebInterfacePlugin plugin, String[] path, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		String folder = path.length > 3 ? plugin.getResources().get(path[2]) : null;
		if (folder != null) {
			String name = folder + "/" + path[3];
			URL resource = plugin.getResource(name);
			if (resource == null) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			String type = plugin.getMimeType(name);
			response.setContentType(type != null ? type : getServletContext().getMimeType(name));
			try (InputStream in = resource.openStream()) {
				in.transferTo(response.getOutputStream());
			}
			return;
		}
		if (!plugin.handleSecurity(request, response)) {
			return;
		}
		String localPath = request.getRequestURI().substring(path[1].length() + 1);
		View view = plugin.getContentView(request, new PluginContext("/" + path[1], localPath.isEmpty() ? "/"
				: localPath));
		if (view.getViewType() == View.viewtype.REDIRECT) {
			response.sendRedirect(view.getRedirectLocation());
			return;
		}
		StringWriter content = new StringWriter();
		velocity.evaluate(new VelocityContext(view.getContext()), content, path[1], view.getTemplate());
		response.setContentType("text/html");
		if (view.getViewType() == View.viewtype.AJAX) {
			response.getWriter().print(content);
			return;
		}
		StringBuilder page = new StringBuilder("<html><head><meta charset=\"UTF-8\"><title>" + view.getPage()
				+ "</title>");
		for (String sheet : view.getStyleSheets()) {
			page.append("<link rel=\"stylesheet\" href=\"/" + path[1] + "/" + sheet + "\">");
		}
		for (String script : view.getJavaScripts()) {
			page.append("<script src=\"/" + path[1] + "/" + script + "\"></script>");
		}
		response.getWriter().print(page.append("</head><body>").append(content).append("</body></html>"));
	}

	private WebInterfacePlugin[] getPlugins() {
		Object[] services = plugins.getServices();
		WebInterfacePlugin[] list = new WebInterfacePlugin[services == null ? 0 : services.length];
		for (int i = 0; i < list.length; i++) {
			list[i] = (WebInterfacePlugin) services[i];
		}
		return list;
	}
}
