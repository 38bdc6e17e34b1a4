/*
 * Stand-in for the linphone SIP library (org.linphone), which cannot be had as a build dependency.
 * Makes cores, addresses and credentials, and holds the debug switch the cores log by.
 */
package org.linphone.core;

import android.util.Log;

public final class LinphoneCoreFactory {

	private static final LinphoneCoreFactory INSTANCE = new LinphoneCoreFactory();

	private volatile boolean debug;
	private volatile String debugTag = "Linphone";

	private LinphoneCoreFactory() {
	}

	public static LinphoneCoreFactory instance() {
		return INSTANCE;
	}

	public void setDebugMode(boolean enable, String tag) {
		debug = enable;
		if (tag != null) {
			debugTag = tag;
		}
	}

	void log(String message) {
		if (debug) {
			Log.d(debugTag, message);
		}
	}

	/**
	 * The config file paths are kept as given; the stand-in reads no file.
	 */
	public LinphoneCore createLinphoneCore(LinphoneCoreListener listener, String userConfig, String factoryConfig,
			Object userdata, Object context) throws LinphoneCoreException {
		if (listener == null) {
			throw new LinphoneCoreException("A core needs a listener");
		}
		return new LinphoneCore(this, listener, userConfig, factoryConfig, userdata, context);
	}

	/**
	 * Never null: a domain that does not read as host[:port] gives an address with that text as
	 * host, which the core refuses when it is used in a proxy config.
	 */
	public LinphoneAddress createLinphoneAddress(String username, String domain, String displayName) {
		LinphoneAddress address = LinphoneAddress.fromHostPort(username, domain, displayName);
		return address != null ? address : new LinphoneAddress(username, domain, -1, displayName);
	}

	public LinphoneAuthInfo createAuthInfo(String username, String password, String realm, String domain) {
		return new LinphoneAuthInfo(username, password, realm, domain);
	}
}
