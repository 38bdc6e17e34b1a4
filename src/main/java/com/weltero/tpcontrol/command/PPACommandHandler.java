/*
 * Hides every popup on one page. parseEvent stores the whole command as the page name, and
 * handleEvent passes that name to the PageManager given as the first argument.
 */
package com.weltero.tpcontrol.command;

import android.util.Log;

import com.weltero.tpcontrol.activity.PageManager;
import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PPACommandHandler extends AbstractCommandHandler {
	private final String TAG = getClass().getSimpleName();
	private String PAGE    = "page";
	
	/**
	 * find with "(.+)" takes the text up to the first line break. An empty command does not match,
	 * so no page is stored and null reaches hideAllPopupOnPage.
	 */
	private static Pattern pattern = Pattern.compile("(.+)");
	
	@Override
	public void parseEvent(Event e, String cmd) {
		Matcher m = pattern.matcher(cmd);
        if (m.find()){
			e.getParams().put(PAGE, m.group(1));
        }
	}

	@Override
	public void handleEvent(Event e, Object... args) {
		// Any exception, including one from a call with no arguments, is caught and printed rather
		// than passed on.
		try {
		    if (!(args[0] instanceof PageManager)) {
				Log.d(TAG, "public void handleEvent() Error no PageMananger" + args[0]);
			} else {
				PageManager pManager = (PageManager) args[0];
				pManager.hideAllPopupOnPage((String) e.getParams().get(PAGE));
			}
		}  catch (Exception ex){
    			ex.printStackTrace();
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
