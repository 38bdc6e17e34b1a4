/*
 * Immutable bus event carrying a single connected-or-not flag.
 */
package com.weltero.tpcontrol.bus;

public final class ConnectivityEvent
{
	public final boolean isConnected;

	public ConnectivityEvent(boolean isConnected)
	{
		this.isConnected = isConnected;
	}
}
