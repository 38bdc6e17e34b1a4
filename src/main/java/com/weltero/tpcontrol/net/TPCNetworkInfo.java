package com.weltero.tpcontrol.net;

/**
 * Plain holder of a unit's network settings. Every field starts as false or null until it is set.
 */
public class TPCNetworkInfo {
    /// TRUE if dynamic host configuration protocol (DHCP) is used by this unit.
    public boolean isDhcp = false;

	/// The host name of this unit.
    public String netHost = null;

    /// The gateway of this unit.
    public String gateway = null;

    /// The net mask of this unit.
    public String netMask = null;
}
