/*
 * Hides all popups. parseEvent only logs the command text, and handleEvent calls hideAllPopup on
 * the PageManager passed as the first argument. createEvent returns null, so events for this
 * command come only from parsing.
 */
package com.weltero.tpcontrol.command;

import android.util.Log;

import com.weltero.tpcontrol.activity.PageManager;
import com.weltero.tpcontrol.activity.TPControlListener;
import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.xml.page.XMLElement;

public class PPXCommandHandler extends AbstractCommandHandler{

	private final String TAG = getClass().getSimpleName();
	private TPControlListener listener;

	@Override
	public Event createEvent(Object... args) {
		return null;
	}

	@Override
	public void parseEvent(Event e, String cmd) {
		Log.i(TAG,"public void parseEvent()....");
		Log.i(TAG,"cmd is - "+cmd);
	}

	@Override
	public void handleEvent(Event e, Object... args) {
		Log.i(TAG,"public void handleEvent()....");

		// With any other first argument, only a log line is written. args must hold at least one
		// element.
		if(!(args[0] instanceof PageManager)){
				Log.i(TAG,"public void handleEvent() Error no PageMananger"+args[0]);	
		}else{
			PageManager pManager = (PageManager) args[0];
			pManager.hideAllPopup();
		}			
	}
	
	@Override
	public void handleEvent(Event e, XMLElement xmlElement) {
		
	}

}
