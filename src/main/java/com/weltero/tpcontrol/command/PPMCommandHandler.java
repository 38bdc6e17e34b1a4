/*
 * Makes a popup modal or non-modal. parseEvent splits "popupName;mode" into the parameter map,
 * storing the mode under the key "reset". handleEvent then calls either makeModalPopup or
 * makeUnModalPopup on the PageManager passed first.
 */
package com.weltero.tpcontrol.command;

import android.util.Log;

import com.weltero.tpcontrol.activity.PageManager;
import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PPMCommandHandler extends AbstractCommandHandler{

	private final String TAG = getClass().getSimpleName();
	private String POPUP    = "popup";
	private String MODAL    = "reset";
	
	private static Pattern pattern = Pattern.compile("^(non-*)*mod[a,e]l$ |^[0,1]$", Pattern.CASE_INSENSITIVE);
	private static Pattern pattern_model = Pattern.compile("^mod[a,e]l$", Pattern.CASE_INSENSITIVE);
	private static Pattern pattern_nonmodel = Pattern.compile("^non-*mod[a,e]l$", Pattern.CASE_INSENSITIVE);
	
	@Override
	public void parseEvent(Event e, String cmd) {
		Log.i(TAG,"public void parseEvent()....");
		Log.i(TAG,"cmd is - "+cmd);
		
		String[] result = cmd.split(";");
		if(result.length > 0){
			e.getParams().put(POPUP, result[0]);
			
			if(result.length == 2){
				e.getParams().put(MODAL, result[1]);
			}
		}
	}

	@Override
	public Event createEvent(Object... args) {
		return null;
	}

	@Override
	public void handleEvent(Event e, Object... args) {
		Log.i(TAG,"public void handleEvent()....");
		
		// args[0] must be a PageManager. The cast runs before any check, so any other argument
		// throws here.
		PageManager pManager = (PageManager) args[0];
		

		String popupName = (String) e.getParams().get(POPUP);
		String modelString = (String) e.getParams().get(MODAL);
		
		if (modelString == null) return;
		Matcher m = pattern.matcher(modelString);
        if (m.find()){
        	modelString = m.group(0);
        }
        
		// Both mode patterns are anchored at the start, so "non-modal" cannot match the modal test
		// and falls through to the second branch. For example, "1", "Modal" or "model" make the
		// popup modal, and "0", "nonmodal" or "non-modal" make it non-modal. Any other value
		// changes nothing.
		if("1".equals(modelString)||pattern_model.matcher(modelString).find()){
			pManager.makeModalPopup(popupName);
		} else if("0".equals(modelString)||pattern_nonmodel.matcher(modelString).find()){
			pManager.makeUnModalPopup(popupName);
		}
	}

	@Override
	public void handleEvent(Event e, XMLElement xmlElement) {
		
	}

}
