/*
 * Stand-in for the linphone SIP library (org.linphone), which cannot be had as a build dependency.
 * Credentials for one SIP user, made by LinphoneCoreFactory.createAuthInfo.
 */
package org.linphone.core;

public final class LinphoneAuthInfo {

	final String username;
	final String password;
	final String realm;
	final String domain;

	LinphoneAuthInfo(String username, String password, String realm, String domain) {
		this.username = username;
		this.password = password;
		this.realm = realm;
		this.domain = domain;
	}
}
