/*
 * Stores boolean channel states by port code and notifies that port code's listeners when a value
 * actually changes. Unknown channels read as false, so setting false on a channel that was never
 * set stores nothing and fires nothing. stop drops both the states and the listeners.
 */
package com.weltero.tpcontrol.tp4.manager;

import android.content.Context;

import com.weltero.tpcontrol.tp4.model.utils.ModelsHelper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

public final class ChannelManager implements Manager, PortCodeConstants {

	private final Map<Integer, Boolean> channels = Collections.synchronizedMap(new TreeMap<Integer, Boolean>());
	private final TreeMap<Integer, HashSet<ChannelChangeListener>> listeners = new TreeMap<Integer, HashSet<ChannelChangeListener>>();

	public interface ChannelChangeListener {
		void onChannelChange (Integer portCode, boolean value);
	}

	@Override
	public void start(Context context) {
	}

	@Override
	public void stop() {
		listeners.clear();
		channels.clear();
	}

	public void addChannelChangeListener (Integer portCode, ChannelChangeListener listener) {
		if ((portCode != null) && (listener != null)) {
			HashSet<ChannelChangeListener> levelChangeListeners = listeners.get(portCode);
			if (levelChangeListeners == null) {
				levelChangeListeners = new HashSet<>();
				listeners.put(portCode, levelChangeListeners);
			}
			// A listener added twice for the same port code is kept once.
			levelChangeListeners.add(listener);
		}
	}

	public boolean getChannel (Integer portCode) {
		Boolean channel = channels.get(portCode);
		return channel == null ? false : channel;
	}

    public void removeChannelChangeListener (Integer portCode, ChannelChangeListener listener) {

        if ((portCode != null) && (listener != null)) {
            HashSet<ChannelChangeListener> levelChangeListeners = listeners.get(portCode);
			if (levelChangeListeners != null) {
                levelChangeListeners.remove(listener);
            }
        }
    }

	/**
	 * Nastaveni kanalu. Pokud se hodnota zmeni, spusti se udalost zmeny.
	 */
	public void setChannel (Integer portCode, boolean value) {
		// Listeners fire only on a real change; repeating the current value does nothing.
		if (getChannel(portCode) != value) {
			channels.put(portCode, value);
			fireChannelChangeEvent(portCode, value);
		}
	}

	/**
	 * Udalost zmeny stavu
	 */
	private void fireChannelChangeEvent(Integer portCode, boolean value) {
		// Listeners run synchronously on the caller's thread, in HashSet order.
		HashSet<ChannelChangeListener> levelChangeListeners = listeners.get(portCode);
		if (levelChangeListeners != null)
			for (ChannelChangeListener listener : levelChangeListeners) {
				listener.onChannelChange(portCode, value);
			}

	}

	public void resetNlManagedValues() {
		for (Integer key : channels.keySet()) {
			final short port = ModelsHelper.getPort(key);
			final short code = ModelsHelper.getCode(key);

			// Channels whose port or code is 0, such as the panel's own port 0 channels, are kept;
			// all others are set false, which fires listeners for those that were true.
			if (port == 0 || code == 0)
				continue;

			// Setting an existing key only replaces its value, so iterating the key set meanwhile
			// leaves the map's structure unchanged.
			setChannel(key, false);
		}

	}
}
