/*
 * Callback for connect, disconnect and numeric connection-status notifications.
 */
package com.weltero.tpcontrol.net;

public interface NetLinxNetworkListener {
	void onConnect();
	void onDisconnect();
	void onConnectionStatus(int status);
}
