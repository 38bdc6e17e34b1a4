/*
 * Plays a single beep on the shared player when an event reaches handleEvent, and the command name
 * decides the flag passed to beepSingle. Parsing only logs and createEvent returns null, so events
 * for this handler are built elsewhere.
 */
package com.weltero.tpcontrol.command;

import android.util.Log;

import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.xml.page.XMLElement;

public class ABEEPCommandHandler implements CommandHandler {
	private final String TAG = this.getClass().getSimpleName();

	@Override
	public Event createEvent(Object... args) {
		
		return null;
	}
	
	@Override
	public void handleEvent(Event e, Object... args)  {
		Log.i(TAG, "public void handleEvent()....");
				
		// The name is compared ignoring case, and any other command name that reaches this handler
		// passes false.
		if (e.getCommand().getCmd().equalsIgnoreCase("ABEEP") ) {
			AppContext.getInstance().getPlayer().beepSingle(true);
		} else {
			AppContext.getInstance().getPlayer().beepSingle(false);
		}
				
	}
	
	@Override
	public void handleEvent(Event e, XMLElement xmlElement) {
		
	}

	@Override
	public void parseEvent(Event e, String cmd)  {
		Log.i(TAG, "public void parseEvent()....");
	}	
	
}
