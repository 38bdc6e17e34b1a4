/*
 * Triggers an element animation. parseEvent pulls four comma-separated fields from the command: an
 * address range, a start state, an end state and a time, all kept as strings. handleEvent does no
 * work of its own and only passes the event, tagged ANIMATION, to the listener in args[1], which
 * then reads the parameters.
 */
package com.weltero.tpcontrol.command;

import android.util.Log;

import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.event.EventListener;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ANICommandHandler implements CommandHandler {
	private final String TAG = this.getClass().getSimpleName();
	public static final String START_STATE = "startState";
	public static final String END_STATE = "endState";
	public static final String TIME = "time";
	/**
	 * Each field allows digits, dots and ampersands, with optional spaces around the commas. For
	 * example, "1&3, 2, 5, 10" gives range "1&3", start "2", end "5" and time "10".
	 */
	private static Pattern pattern = Pattern.compile("([\\.&0-9]+)\\s*,\\s*([\\.&0-9]+)\\s*,\\s*([\\.&0-9]+)\\s*,\\s*([\\.&0-9]+)");
	
	@Override
	public Event createEvent(Object... args) {
		
		return null;
	}
	
	@Override
	public void handleEvent(Event e, Object... args)  {
		Log.i(TAG, "public void handleEvent()....");
		try {
			if(args.length > 1) {
				EventListener eventListener = (EventListener) args[1];
				if (eventListener != null) {
					eventListener.onEvent(e, EventListener.ANIMATION);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public void handleEvent(Event e, XMLElement xmlElement) {
		
	}

	@Override
	public void parseEvent(Event e, String cmd)  {
		Log.i(TAG, "public void parseEvent()....");
		Log.i(TAG, cmd );
		Matcher m = pattern.matcher(cmd);
		// Text without four such fields leaves the event unchanged.
		if(m.find() && m.groupCount() == 4) {
			Iterator<Short> it = AbstractCommandHandler.getRange(m.group(1));
			e.setAddressCodeRange(it);
			e.getParams().put(START_STATE, m.group(2));
			e.getParams().put(END_STATE, m.group(3));
			e.getParams().put(TIME, m.group(4));
		}
	}
}
