/*
 * Stand-in for the linphone SIP library (org.linphone), which cannot be had as a build dependency.
 * One account: identity, proxy, optional outbound route, whether it registers, and its
 * registration state.
 */
package org.linphone.core;

public final class LinphoneProxyConfig {

	final String identity;
	final String proxy;
	final String route;
	final boolean registerEnabled;
	/**
	 * Null when the text given does not read as a SIP address.
	 */
	final LinphoneAddress identityAddress;
	final LinphoneAddress proxyAddress;

	LinphoneCore.RegistrationState state = LinphoneCore.RegistrationState.RegistrationNone;

	LinphoneProxyConfig(String identity, String proxy, String route, boolean registerEnabled) {
		this.identity = identity;
		this.proxy = proxy;
		this.route = route;
		this.registerEnabled = registerEnabled;
		identityAddress = LinphoneAddress.parse(identity);
		proxyAddress = LinphoneAddress.parse(proxy);
	}

	@Override
	public String toString() {
		return identity + " via " + proxy;
	}
}
