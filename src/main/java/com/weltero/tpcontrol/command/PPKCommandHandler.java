/*
 * Hides a popup by name on every page that has a layout. parseEvent stores the whole command as
 * the popup name. handleEvent walks the layouts held by PageLayoutFactory and calls hidePopup with
 * each page's name through the PageManager passed first.
 */
package com.weltero.tpcontrol.command;

import android.util.Log;

import com.weltero.tpcontrol.activity.PageManager;
import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.view.PageLayout;
import com.weltero.tpcontrol.view.PageLayoutFactory;
import com.weltero.tpcontrol.xml.page.Page;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PPKCommandHandler extends AbstractCommandHandler{

	private final String TAG = getClass().getSimpleName();
	private String POPUP = "popup";
	
	/**
	 * ".*" matches even an empty command, so find always succeeds and a popup name is always
	 * stored, as "" for an empty command. Text after a line break is left out.
	 */
	private static Pattern pattern = Pattern.compile("(.*)");

	@Override
	public void parseEvent(Event e, String cmd) {
		
		Matcher m = pattern.matcher(cmd);
		Log.i(TAG,"public void parseEvent()....");
		Log.i(TAG,"cmd is - "+cmd);
        if (m.find()){
			e.getParams().put(POPUP, m.group(1));
        }
	}

	@Override
	public void handleEvent(Event e, Object... args) {
		Log.i(TAG,"public void handleEvent()....");

		if(!(args[0] instanceof PageManager)){
				Log.i(TAG,"public void handleEvent() Error no PageMananger"+args[0]);	
		}else{
			
			PageManager pManager = (PageManager) args[0];
			
			
			String popupName = (String) e.getParams().get(POPUP);
			
			if(popupName!=null){
				// hide the popup on every page layout
				Set<PageLayout> pagesLayout = PageLayoutFactory.getInstanse().getPageLayoutList();
				// Each layout's page must be non-null here, since its name is read straight away.
				// With no layouts, nothing is hidden.
				for(PageLayout pl: pagesLayout){
					Page page = pl.getPage();
					pManager.hidePopup(page.getName(), popupName, true);
				}
			}
		}	
	}

	@Override
	public void handleEvent(Event e, XMLElement xmlElement) {
		
	}

	@Override
	public Event createEvent(Object... args) {
		return null;
	}

}
