/*
 * Takes a popup hide-effect command of the form "popupName;effect" and stores both parts in the
 * event's parameter map. On handling, it finds the popup page through TP4DataHelper and sets its
 * hide effect. handleEvent reads only what parseEvent stored, so parsing must come first. The
 * effect name is stripped of spaces and checked against an anchored, case-insensitive pattern. It
 * is then mapped to an index from 0 to 9, which is passed to Page.ShowEffect.parse.
 */
package com.weltero.tpcontrol.command;

import android.util.Log;

import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.xml.TP4DataHelper;
import com.weltero.tpcontrol.xml.page.Page;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PHECommandHandler implements CommandHandler {
	
	private final String TAG = getClass().getSimpleName();
	
	private String POPUP = "popup";
	private String HIDEEFFECT    = "effect";
	
	/**
	 * Anchored at both ends, so the whole effect text must be one of these names. "(fade)*" also
	 * lets "slidefromleftfadefade" through, but no branch below maps it, so effect stays -1.
	 */
	protected static final String HIDE_EFFECT = "^none$|^Fade$|^slidefrom(left|right|top|bottom)(fade)*$";
    private static Pattern pattern = Pattern.compile(HIDE_EFFECT, Pattern.CASE_INSENSITIVE);
	
	

	@Override
	public void parseEvent(Event e, String cmd) {
		Log.i(TAG,"public void parseEvent()....");
		Log.i(TAG,"cmd "+cmd);
		
		// A command of only ";" splits to an empty array, and nothing is stored. The effect is
		// taken only when there are exactly two parts, so a third part is dropped.
		String[] result = cmd.split(";");
		if(result.length > 0){
			e.getParams().put(POPUP, result[0]);
			
			if(result.length == 2){
				e.getParams().put(HIDEEFFECT, result[1]);
			}
		}
		
		
	}

	@Override
	public void handleEvent(Event e, Object... args) {
		Log.i(TAG,"public void handleEvent()....");
		String popupName = (String) e.getParams().get(POPUP);
		
		String hideEffect = (String) e.getParams().get(HIDEEFFECT);
		
		// Spaces are removed, so "slide from left fade" becomes "slidefromleftfade" and maps to 6.
		if(hideEffect!=null)
			hideEffect = hideEffect.replaceAll(" ", "");
		
		Page popup = TP4DataHelper.getPageByName(popupName);
		
		int effect = -1;
		
		if(popup!=null && hideEffect!=null){
			Matcher m = pattern.matcher(hideEffect);
            if (m.find()){
                String result = m.group(0);
		
				if(result.equalsIgnoreCase("none")){
					effect = 0;
				}
				else if(result.equalsIgnoreCase("fade")){
					effect = 1;
				}
				else if(result.equalsIgnoreCase("slidefromleft")){
					effect = 2;
				}
				else if(result.equalsIgnoreCase("slidefromright")){
					effect = 3;
				}
				else if(result.equalsIgnoreCase("slidefromtop")){
					effect = 4;
				}
				else if(result.equalsIgnoreCase("slidefrombottom")){
					effect = 5;
				}
				else if(result.equalsIgnoreCase("slidefromleftfade")){
					effect = 6;
				}
				else if(result.equalsIgnoreCase("slidefromrightfade")){
					effect = 7;
				}
				else if(result.equalsIgnoreCase("slidefromtopfade")){
					effect = 8;
				}
				else if(result.equalsIgnoreCase("slidefrombottomfade")){
					effect = 9;
				}
			
				// -1 means no branch matched, and the page's hide effect is then left unchanged.
				if(effect>=0)
					popup.setHideEffect(Page.ShowEffect.parse(effect));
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
