/*
 * Channel state passed to listeners; invalid is its only value.
 */
package org.obmetec.core.measurement;

public enum State {
	invalid
}
