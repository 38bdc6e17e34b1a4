/*
 * Adds a page-flip action to a button. parseEvent splits the command on commas into an address
 * range, an action name and an optional page name. handleEvent matches the action name, maps it to
 * a flip type, and appends a new PageFlip to the list returned by the button in args[0]. The
 * matched action, page name and type sit in instance fields, so they hold the values of the latest
 * call.
 */
package com.weltero.tpcontrol.command;

import android.util.Log;

import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.xml.page.Button;
import com.weltero.tpcontrol.xml.page.PageFlip;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class APFCommandHandler implements CommandHandler {
	private final String TAG = this.getClass().getSimpleName();
	/**
	 * These protected patterns match address codes built from digits, dots and ampersands (RANGE)
	 * and any remaining text (RANGE_TEXT).
	 */
	protected static final String RANGE = "([\\.&0-9]+)";
	protected static final String RANGE_TEXT = "(.*)";
	/**
	 * Each branch is anchored and accepts the short form followed by its remainder zero or more
	 * times, so "Show" and "ShowPopup" both match. Spaces around the name make the match fail, and
	 * then no flip is added.
	 */
	protected static final String PAGE_ACTION = "^Stan(dardPage)*$|^Prev(iousPage)*$|^Show(Popup)*$|^Hide(Popup)*$|^Togg(lePopup)*$|^ClearG(roup)*$|^ClearP(age)*$|^ClearA(ll)*$";
	
	private List<PageFlip> pagesFlip;
	private PageFlip pageFlip;
	/**
	 * The pattern ignores case, and the branches below test every form ignoring case as well.
	 */
	private static Pattern actionPattern = Pattern.compile(PAGE_ACTION, Pattern.CASE_INSENSITIVE);
	private String action;
	private String pageName;
	private String pageAction;
	private String ACTION = "Action";
	private String PNAME = "PName";
	
	@Override
	public Event createEvent(Object... args) {
		
		return null;
	}
	
	@Override
	public void handleEvent(Event e, Object... args)  {
		Log.i(TAG, "public void handleEvent()....");
		try {		
			// set group flip for current group 
			Button button = (Button) args[0];
			String actionName = (String) e.getParams().get(ACTION);
			if (actionName != null) {
				Matcher m = actionPattern.matcher(actionName);
				if (m.find()) {	
					// Because both anchors are present, the whole input is matched, so group 0
					// equals the action name as given.
					action = m.group(0);
					pageName = (String) e.getParams().get(PNAME);
					pagesFlip = button.getPageFlips();
					pageFlip = new PageFlip();
					// set type of action for current group to show 
					if (action.equalsIgnoreCase("Stan") || action.equalsIgnoreCase("StandardPage")) {
						pageAction = "stan";
					} else if (action.equalsIgnoreCase("Prev") || action.equalsIgnoreCase("PreviousPage")) {
						pageAction = "prev";
					} else if (action.equalsIgnoreCase("Show")|| action.equalsIgnoreCase("ShowPopup")) {
						pageAction = "sShow";
					} else if (action.equalsIgnoreCase("Hide")|| action.equalsIgnoreCase("HidePopup")) {
						pageAction = "sHide";
					} else if (action.equalsIgnoreCase("Togg") || action.equalsIgnoreCase("TogglePopup")) {
						pageAction = "sToggle";
					} else if (action.equalsIgnoreCase("ClearG") || action.equalsIgnoreCase("ClearGroup")) {
						pageAction = "gClear";
					} else if (action.equalsIgnoreCase("ClearP") || action.equalsIgnoreCase("ClearPage")) {
						pageAction = "pClear";
					} else if (action.equalsIgnoreCase("ClearA") || action.equalsIgnoreCase("ClearAll")) {
						pageAction = "aClear";
					}
					pageFlip.setType(pageAction);
					// set page name as value, if given
					if (pageName != null) {
						pageFlip.setValue(pageName);
					}
					pagesFlip.add(pageFlip);
				}
			}
		 } catch(Exception ex) {
			ex.printStackTrace();
		}

	}
	
	@Override
	public void handleEvent(Event e, XMLElement xmlElement) {
		
	}

	@Override
	public void parseEvent(Event e, String cmd)  {
		Log.i(TAG, "public void parseEvent()....");
		Log.i(TAG, "cmd " + cmd );
		// "1,Show,Menu" gives range "1", action "Show" and page name "Menu". Fields past the third
		// are ignored, and a missing page name leaves PNAME unset.
		String[] parameters = cmd.split(",");
		for (int i = 0 ; i < parameters.length; i++) {
			if (i == 0) {
				Iterator<Short> it = AbstractCommandHandler.getRange(parameters[i]);
				e.setAddressCodeRange(it);	
			} else if (i == 1){
				e.getParams().put(ACTION, parameters[i]);
			} else if (i == 2){
				e.getParams().put(PNAME, parameters[i]);
			}
		}

	}	
}
