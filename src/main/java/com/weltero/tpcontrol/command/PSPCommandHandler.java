/*
 * Moves a named popup page to an x,y position given in a command of the form name;x,y. parseEvent
 * stores the name and, when there are exactly two semicolon parts, the coordinate text in the
 * event's parameters. handleEvent splits the coordinates on a comma, decodes both numbers and sets
 * the page's show location.
 */
package com.weltero.tpcontrol.command;

import android.util.Log;

import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.xml.TP4DataHelper;
import com.weltero.tpcontrol.xml.page.Page;
import com.weltero.tpcontrol.xml.page.XMLElement;

public class PSPCommandHandler implements CommandHandler {
	
	private final String TAG = getClass().getSimpleName();

	private String POPUP = "popup";
	/**
	 * Key for the coordinate text; parseEvent and handleEvent must use the same key.
	 */
	private String COORDINATES = "effect";

	@Override
	public void handleEvent(Event e, Object... args) {
	    Log.i(TAG, "public void handleEvent()....");
		
		String popupName = (String) e.getParams().get(POPUP);
		String coordinates = (String)e.getParams().get(COORDINATES);
		
		Page popup = TP4DataHelper.getPageByName(popupName);
		if (popup != null && coordinates != null) {
		
			String[] result = coordinates.split(","); 
			// Anything other than exactly two comma-separated parts is ignored.
			if (result.length == 2) {
				try {
					// Integer.decode accepts decimal, 0x hex and leading-zero octal, so "0x10,20"
					// gives x=16 and y=20; both numbers are decoded before either setter runs, so
					// a bad value is logged and neither coordinate changes.
					int x = Integer.decode(result[0]);
					int y = Integer.decode(result[1]);
					popup.setShowLocX(x);
					popup.setShowLocY(y);
				} catch (NumberFormatException ex) {
					Log.w(TAG, ex.getLocalizedMessage());
				}
			}
		}
	}

	@Override
	public void handleEvent(Event e, XMLElement xmlElement) {
		
	}

	@Override
	public void parseEvent(Event e, String cmd) {
		Log.i(TAG, "public void parseEvent()....");
		Log.i(TAG, "cmd "+cmd);
		String[] result = cmd.split(";");
		if (result.length > 0) {
			e.getParams().put(POPUP, result[0]);
			if (result.length == 2) 
				e.getParams().put(COORDINATES, result[1]);
		}
	}

	@Override
	public Event createEvent(Object... args) {
		return null;
	}

}
