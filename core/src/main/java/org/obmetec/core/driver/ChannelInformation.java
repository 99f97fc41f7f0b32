package org.obmetec.core.driver;

/**
 * A channel that a driver reports for a device.
 */
public class ChannelInformation {
}
