/*
 * Stand-in for the linphone SIP library (org.linphone), which cannot be had as a build dependency.
 * Receives the core's state changes. The core delivers them from iterate(), on the thread that
 * drives it.
 */
package org.linphone.core;

public interface LinphoneCoreListener {

	/**
	 * The core is up; it is the first notice a core delivers.
	 */
	void globalState(LinphoneCore lc, LinphoneCore.GlobalState state, String message);

	void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String message);

	void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message);
}
