package org.obmetec.core.datamanager.config;

/**
 * Called after the configuration has been persisted.
 */
public interface ConfigurationListener {

	void configurationChanged();
}
