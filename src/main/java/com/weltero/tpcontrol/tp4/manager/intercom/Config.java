/*
 * Immutable intercom endpoint: a resolved IP address, transmit and receive ports, and a mode of
 * listen, talk or both. The constructor normalises null or out-of-range inputs rather than
 * failing, and isValid reports whether the result is usable. A multicast address limits the mode
 * to listening and makes the talk port equal the receive port.
 */
package com.weltero.tpcontrol.tp4.manager.intercom;

import com.weltero.tpcontrol.utils.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class Config {
    public static final int MODE_LISTEN = 0;
    public static final int MODE_TALK = 1;
    public static final int MODE_BOTH = 2;

    private static final int PORT_UNDEFINED = 0;
    private static final int PORT_MAX = 65535;

    private final int transmitPort;
    private final int receivePort;
    private final int mode;
    private final InetAddress ip;

    public Config(String ipAddress, Integer transmitPort, Integer receivePort, Integer mode) {
        // A null port becomes 0, which isValid rejects.
        this.transmitPort = (transmitPort == null ? PORT_UNDEFINED : transmitPort);
        this.receivePort = (receivePort == null ? PORT_UNDEFINED : receivePort);

        InetAddress address;

        try {
            // May resolve a host name; an unresolvable name leaves ip null, which also fails
            // isValid.
            address = InetAddress.getByName(ipAddress);
        } catch (UnknownHostException e) {
            Logger.d(e.toString());
            address = null;
        }

        this.ip = address;

        if (mode == null) {
            this.mode = (this.ip != null && this.ip.isMulticastAddress()) ? MODE_LISTEN : MODE_BOTH;
        } else if (mode == MODE_BOTH && this.ip != null && this.ip.isMulticastAddress()) {
            this.mode = MODE_LISTEN;
        } else if (mode < MODE_LISTEN || mode > MODE_BOTH) {
            this.mode = MODE_LISTEN;
        } else {
            this.mode = mode;
        }
    }

    public boolean isValid() {
        return this.ip != null &&
                (this.transmitPort > PORT_UNDEFINED && this.transmitPort <= PORT_MAX) &&
                (this.receivePort > PORT_UNDEFINED && this.receivePort <= PORT_MAX);
    }

    public int getMode() {
        return mode;
    }

    public InetAddress getIp() {
        return ip;
    }

    public int getTransmitPort() {
        return transmitPort;
    }

    /**
     * For a multicast group the receive port is returned in place of the transmit port, so talking
     * goes to the same port the group is heard on.
     */
    public int getTalkPort() {
        int outgoingPort = getTransmitPort();

        if (ip != null) {
            synchronized (this) {
                if (ip.isMulticastAddress()) {
                    outgoingPort = getReceivePort();
                }
            }
        }

        return outgoingPort;
    }

    public int getReceivePort() {
        return receivePort;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }

        if (!(o instanceof Config)) {
            return false;
        }

        Config config = (Config) o;

        if (transmitPort != config.transmitPort) {
            return false;
        }

        if (receivePort != config.receivePort) {
            return false;
        }

        if (mode != config.mode) {
            return false;
        }

        // Equal when both ips are null or InetAddress.equals holds between them.
        return !(ip != null ? !ip.equals(config.ip) : config.ip != null);
    }
}
