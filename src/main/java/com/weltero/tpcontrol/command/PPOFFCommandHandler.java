/*
 * Hides one popup, or every popup when the name is "n/a". This is the action run by
 * PopupPageCommandHandlerBase for this command.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.activity.PageManager;
import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.xml.page.XMLElement;

public class PPOFFCommandHandler extends PopupPageCommandHandlerBase{

	@Override
	protected void applyAction(PageManager pManager, Event e) {
		
		// The page name is read under PPONCommandHandler.PAGE_NAME, the same key PPON events use,
		// and it may be null.
		String pageName = (String) e.getParams().get(PPONCommandHandler.PAGE_NAME);
		
		// "n/a" as popup name hides all popups
		if("n/a".equals(e.getPopup()))
			pManager.hideAllPopup();
		else
			pManager.hidePopup(pageName, e.getPopup(), true);
	}
		
	@Override
	public Event createEvent(Object... args) {
		return null;
	}

	@Override
	public void handleEvent(Event e, XMLElement xmlElement) {
		
	}

}
