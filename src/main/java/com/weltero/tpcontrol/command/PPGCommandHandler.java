/*
 * Toggles one popup on a page. parseEvent splits "popupName;pageName" into the parameter map, and
 * handleEvent calls togglePopup on the PageManager given as the first argument. createEvent builds
 * nothing and returns null.
 */
package com.weltero.tpcontrol.command;

import android.util.Log;

import com.weltero.tpcontrol.activity.PageManager;
import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.xml.page.XMLElement;

public class PPGCommandHandler extends AbstractCommandHandler{

	private final String TAG = getClass().getSimpleName();
	private final String PAGE   = "page";
	private final String POPUP  = "popup";
	

	@Override
	public Event createEvent(Object... args) {
		return null;
	}

	@Override
	public void parseEvent(Event e, String cmd) {
		Log.i(TAG,"public void parseEvent()....");
		Log.i(TAG,"cmd is - "+cmd);
		String[] result = cmd.split(";");
		e.getParams().put(POPUP, result[0]);
		
		if(result.length == 2){
			e.getParams().put(PAGE, result[1]);
		}
	}

	@Override
	public void handleEvent(Event e, Object... args) {
		Log.i(TAG,"public void handleEvent()....");

		// Without a PageManager as the first argument, only a log line is written and the event is
		// otherwise ignored.
		if(!(args[0] instanceof PageManager)){
				Log.i(TAG,"public void handleEvent() Error no PageMananger"+args[0]);	
		}else{
			String popupName = (String) e.getParams().get(POPUP);
			// A missing page part is allowed, and togglePopup then gets a null page name.
			if(popupName!=null){
				PageManager pManager = (PageManager) args[0];
				String pageName = (String) e.getParams().get(PAGE);
				pManager.togglePopup(pageName, popupName);
			}
		}	
	}
	
	@Override
	public void handleEvent(Event e, XMLElement xmlElement) {
		
	}

}
