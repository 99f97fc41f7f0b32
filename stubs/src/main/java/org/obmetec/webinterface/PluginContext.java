package org.obmetec.webinterface;

/**
 * Where a request lies: the application's path "/<alias>" and the path below it.
 */
public class PluginContext {

	private String applicationPath;
	private String localPath;

	public PluginContext(String applicationPath, String localPath) {
		this.applicationPath = applicationPath;
		this.localPath = localPath;
	}

	public String getApplicationPath() {
		return applicationPath;
	}

	public String getLocalPath() {
		return localPath;
	}
}
