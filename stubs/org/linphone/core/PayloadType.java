/*
 * Stand-in for the linphone SIP library (org.linphone), which cannot be had as a build dependency.
 * One codec the core offers, with its on/off switch.
 */
package org.linphone.core;

public final class PayloadType {

	private final String mime;
	final int clockRate;
	boolean enabled = true;

	PayloadType(String mime, int clockRate) {
		this.mime = mime;
		this.clockRate = clockRate;
	}

	public String getMime() {
		return mime;
	}

	@Override
	public String toString() {
		return mime + "/" + clockRate;
	}
}
