/*
 * Plays a sound: parseEvent stores the whole command under the MUSIC key, and handleEvent passes
 * it with true to beepUser on the app's player.
 */
package com.weltero.tpcontrol.command;

import android.util.Log;

import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.xml.page.XMLElement;

public class SOUCommandHandler implements CommandHandler {
	private final String TAG = getClass().getSimpleName();

	@Override
	public void handleEvent(Event e, Object... args) {
		Log.i(TAG, "public void handleEvent()....");

		AppContext.getInstance().getPlayer().beepUser((String) e.getParams().get("MUSIC"), true);
	}

	@Override
	public void handleEvent(Event e, XMLElement xmlElement) {
	}

	@Override
	public void parseEvent(Event e, String cmd) {
		Log.i(TAG, "public void parseEvent()....");

		// This key must match the one handleEvent reads.
		e.getParams().put("MUSIC", cmd);
	}

	@Override
	public Event createEvent(Object... args) {
		return null;
	}

}
