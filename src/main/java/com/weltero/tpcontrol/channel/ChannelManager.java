/*
 * Keeps a process-wide table of channel status bytes keyed by port and value, reached through a
 * lazily created singleton; destroy empties the table and drops the instance, so the next
 * getInstance builds a fresh one.
 */
package com.weltero.tpcontrol.channel;

import com.weltero.tpcontrol.event.Key;

import java.util.HashMap;
import java.util.Map;

public class ChannelManager {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile ChannelManager instance = null;
    private Map<Key, Byte> channels;

    protected ChannelManager() {
        channels = new HashMap<Key, Byte>();
    }

    public static ChannelManager getInstance() {
        if (instance == null) {
            synchronized (ChannelManager.class) {
                if (instance == null) {
                    instance = new ChannelManager();
                }
            }
        }
        return instance;
    }

    public void setChannel(short port, short value, byte status) {
        Key key = Key.createChannelKey(port, value);
        channels.put(key, status);
    }

    /**
     * Returns null for a port and value never set; lookups match stored entries through Key's
     * equals and hashCode.
     */
    public Byte getChannel(short port, short value) {
        Key key = Key.createChannelKey(port, value);
        return channels.get(key);
    }

    public void destroy() {
        channels.clear();
        instance = null;
    }
}
