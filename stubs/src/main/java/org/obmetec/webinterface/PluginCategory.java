/*
 * Holds the single constant TOOL.
 */
package org.obmetec.webinterface;

public enum PluginCategory {
	TOOL
}
