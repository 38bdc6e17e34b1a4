/*
 * Takes "popupName;timeout", keeps both parts in the event's parameter map, and on handling sets
 * the named popup page's timeout. The popup is found by name through TP4DataHelper, and if it is
 * unknown nothing changes.
 */
package com.weltero.tpcontrol.command;

import android.util.Log;

import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.xml.TP4DataHelper;
import com.weltero.tpcontrol.xml.page.Page;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PPTCommandHandler implements CommandHandler {
	
	private final String TAG = getClass().getSimpleName();
	
	private String POPUP = "popup";
	private String TIMEOUT    = "effect";
	
	/**
	 * Only a whole string of digits counts. "30s" or "-1" leaves time at -1, and the timeout is
	 * left untouched.
	 */
	protected static final String TIME = "^[0-9]+$";
    private static Pattern pattern = Pattern.compile(TIME, Pattern.CASE_INSENSITIVE);
	
	
	
	@Override
	public void parseEvent(Event e, String cmd) {
		Log.i(TAG,"public void parseEvent()....");
		Log.i(TAG,"cmd "+cmd);
		
		String[] result = cmd.split(";");
		if(result.length > 0){
			e.getParams().put(POPUP, result[0]);
			
			if(result.length == 2){
				e.getParams().put(TIMEOUT, result[1]);
			}
		}
		
		
	}

	@Override
	public void handleEvent(Event e, Object... args) {
		Log.i(TAG,"public void handleEvent()....");
		String popupName = (String) e.getParams().get(POPUP);
		String timeOut = (String) e.getParams().get(TIMEOUT);
		
		int time = -1;

		
		Page popup = TP4DataHelper.getPageByName(popupName);
		
		
		if(popup!=null){
		
			if(timeOut!=null){
				Matcher m = pattern.matcher(timeOut);
	            if (m.find()){
					try {
						// Read as decimal; a value too large for an int throws, leaving -1.
						time = Integer.parseInt(m.group(0), 10);
					} catch (NumberFormatException ex) {
						Log.w(TAG, ex.getLocalizedMessage());
					}
				 }
			}else{
				// With no timeout part the timeout is set to 0. So "popup1" gives 0, while
				// "popup1;30" gives 30.
				time = 0;
			}
			
			if(time >=0)
				popup.setTimeout(time);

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
