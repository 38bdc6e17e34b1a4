/*
 * Sets the show effect of a named popup page from a command of the form name;effect. parseEvent
 * splits the command on semicolons and stores the popup name, plus the effect text when there are
 * exactly two parts, in the event's parameter map. handleEvent later reads both back and strips
 * spaces from the effect. It then matches the effect against the allowed names and maps it to a
 * number from 0 to 9, which Page.ShowEffect.parse turns into the page's effect. If the name is
 * unknown or the page is not found, the page is left unchanged.
 */
package com.weltero.tpcontrol.command;

import android.util.Log;

import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.xml.TP4DataHelper;
import com.weltero.tpcontrol.xml.page.Page;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PSECommandHandler implements CommandHandler {
	
	private final String TAG = getClass().getSimpleName();
	/**
	 * Anchored at both ends, so the whole space-stripped text must be one name; the (fade)* group
	 * also accepts repeated suffixes such as slidetoleftfadefade, which pass the pattern but map
	 * to no number below, so nothing is set.
	 */
	protected static final String SHOW_EFFECT = "^none$|^Fade$|^slideto(left|right|top|bottom)(fade)*$";

	private String POPUP = "popup";
	private String SHOWEFFECT = "effect";

	/**
	 * Case-insensitive, so "FADE" or "SlideToLeft" match as well as lower case.
	 */
	private static Pattern pattern = Pattern.compile(SHOW_EFFECT,
			Pattern.CASE_INSENSITIVE);

	@Override
	public void handleEvent(Event e, Object... args) {
	    Log.i(TAG, "public void handleEvent()....");
		
		String popupName = (String) e.getParams().get(POPUP);
		String showEffect = (String) e.getParams().get(SHOWEFFECT);
		// Spaces are removed so "slide to left" becomes "slidetoleft" and can match the anchored
		// pattern.
		if (showEffect != null)
			showEffect = showEffect.replaceAll(" ", "");
		// -1 means no recognised effect; only values 0 and above reach the page.
		int effect = -1;
		
		Page popup = TP4DataHelper.getPageByName(popupName);
		if (popup != null && showEffect != null) {
		
			Matcher m = pattern.matcher(showEffect);
			if (m.find()) {
				String result = m.group(0);
				// Example: "Slide To Top Fade" becomes "SlideToTopFade", matches, and maps to 8.
				if (result.equalsIgnoreCase("none"))
					effect = 0;
				else if (result.equalsIgnoreCase("fade"))
					effect = 1;
				else if (result.equalsIgnoreCase("slidetoleft"))
					effect = 2;
				else if (result.equalsIgnoreCase("slidetoright"))
					effect = 3;
				else if (result.equalsIgnoreCase("slidetotop"))
					effect = 4;
				else if (result.equalsIgnoreCase("slidetobottom"))
					effect = 5;
				else if (result.equalsIgnoreCase("slidetoleftfade"))
					effect = 6;
				else if (result.equalsIgnoreCase("slidetorightfade"))
					effect = 7;
				else if (result.equalsIgnoreCase("slidetotopfade"))
					effect = 8;
				else if (result.equalsIgnoreCase("slidetobottomfade"))
					effect = 9;
				if (effect >= 0) {
					System.out.println("Code Effect is - " + effect);

					popup.setShowEffect(Page.ShowEffect.parse(effect));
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
		// Example: "Popup1;fade" stores both values, "Popup1" stores only the name, and three or
		// more parts store the name but no effect.
		String[] result = cmd.split(";");
		if (result.length > 0) {
			e.getParams().put(POPUP, result[0]);
			if (result.length == 2) 
				e.getParams().put(SHOWEFFECT, result[1]);
		}
	}

	@Override
	public Event createEvent(Object... args) {
		return null;
	}

}
