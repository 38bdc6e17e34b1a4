/*
 * Takes "popupName;time", stores both parts in the event's parameter map, and on handling sets the
 * named popup page's hide time when the time is a plain number. The popup is looked up by name
 * through TP4DataHelper. An unknown popup or a missing time does nothing.
 */
package com.weltero.tpcontrol.command;

import android.util.Log;

import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.xml.TP4DataHelper;
import com.weltero.tpcontrol.xml.page.Page;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PHTCommandHandler implements CommandHandler {
	
	private final String TAG = getClass().getSimpleName();
	
	private String POPUP = "popup";
	private String HIDETIME    = "effect";
	
	/**
	 * Only a whole string of digits matches. "500" passes, while "-5", "5s" or " 500" do not, and
	 * then no hide time is set.
	 */
	protected static final String HIDE_TIME = "^[0-9]+$";
    private static Pattern pattern = Pattern.compile(HIDE_TIME, Pattern.CASE_INSENSITIVE);
	
	@Override
	public void parseEvent(Event e, String cmd) {
		Log.i(TAG,"public void parseEvent()....");
		Log.i(TAG,"cmd "+cmd);
		
		String[] result = cmd.split(";");
		if(result.length > 0){
			e.getParams().put(POPUP, result[0]);
			
			// A command without ";" leaves the time unset, so handleEvent skips the page.
			if(result.length == 2){
				e.getParams().put(HIDETIME, result[1]);
			}
		}
		
		
	}

	@Override
	public void handleEvent(Event e, Object... args) {
		Log.i(TAG,"public void handleEvent()....");
		String popupName = (String) e.getParams().get(POPUP);
		// The time is read under the key "effect", the same key name the hide-effect and
		// hide-location handlers use in their own events.
		String hideTime = (String) e.getParams().get(HIDETIME);
		System.out.println("Hide time is - "+hideTime+".");
		
		Page popup = TP4DataHelper.getPageByName(popupName);
		
		int time = -1;
		
		if(popup!=null && hideTime!=null){
			Matcher m = pattern.matcher(hideTime);
            if (m.find()){
				try {
					// The value is read as decimal. A value too large for an int throws. Then -1
					// is kept and the hide time is not set.
					time = Integer.parseInt(m.group(0), 10);
				} catch (NumberFormatException ex) {
					Log.w(TAG, ex.getLocalizedMessage());
				}
				if(time >=0){
					System.out.println("Effect time is - " + time);
					
					popup.setHideTime(time);
				}
			 }
		}	
	}
	
	@Override
	public Event createEvent(Object... args) {
		return null;
	}

	@Override
	public void handleEvent(Event e, XMLElement xmlElement) {
		
	}

}
