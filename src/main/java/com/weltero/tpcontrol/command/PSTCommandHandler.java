/*
 * Sets how long a named popup page is shown, from a command of the form name;time. parseEvent
 * stores the popup name and, for exactly two semicolon parts, the time text. handleEvent checks
 * that the text is digits only, parses it and passes it to Page.setShowTime.
 */
package com.weltero.tpcontrol.command;

import android.util.Log;

import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.xml.TP4DataHelper;
import com.weltero.tpcontrol.xml.page.Page;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PSTCommandHandler implements CommandHandler {
	
	private final String TAG = getClass().getSimpleName();
	/**
	 * Digits only and anchored at both ends, so " 5", "5s" or "-5" are rejected.
	 */
	protected static final String SHOW_TIME = "^[0-9]+$";

	private String POPUP = "popup";
	private String SHOWTIME = "effect";

	private static Pattern pattern = Pattern.compile(SHOW_TIME,
			Pattern.CASE_INSENSITIVE);

	@Override
	public void handleEvent(Event e, Object... args) {
	    Log.i(TAG, "public void handleEvent()....");
		
		String popupName = (String) e.getParams().get(POPUP);
		String showTime = (String) e.getParams().get(SHOWTIME);
		System.out.println("Show time is - "+showTime+".");
		// -1 marks no valid time and stays so if parsing fails.
		int time = -1;
		
		Page popup = TP4DataHelper.getPageByName(popupName);
		if (popup != null && showTime != null) {
		
			Matcher m = pattern.matcher(showTime);
			if (m.find()) {
				try {
					// A digit string too large for an int, such as "99999999999", passes the
					// pattern but throws here; the warning is logged and time stays -1, so the
					// page is left unchanged.
					time = Integer.parseInt(m.group(0));
				} catch (NumberFormatException ex) {
					Log.w(TAG, ex.getLocalizedMessage());
				}
				// Zero passes this check and is set on the page.
				if (time >= 0) {
					System.out.println("Effect time is - " + time);
					popup.setShowTime(time);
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
				e.getParams().put(SHOWTIME, result[1]);
		}
	}

	@Override
	public Event createEvent(Object... args) {
		return null;
	}

}
