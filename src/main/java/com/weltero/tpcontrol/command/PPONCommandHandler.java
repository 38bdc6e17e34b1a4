/*
 * Shows a popup on a page as the action run by PopupPageCommandHandlerBase. createEvent builds a
 * ready PPON event that carries the popup on the event itself and the page name in its parameters.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.activity.PageManager;
import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.xml.page.XMLElement;

public class PPONCommandHandler extends PopupPageCommandHandlerBase{
	
	public final static String  PAGE_NAME  = "pageName";
	
	@Override
	protected void applyAction(PageManager pManager, Event e) {
		String pageName = (String) e.getParams().get(PAGE_NAME);
		pManager.showPopup(pageName, e.getPopup());
	}
	
	@Override
	public Event createEvent(Object... args)
	{
		// At least two arguments are needed, page name first and popup second. This is the reverse
		// of the order PPF and PPN take.
		String pageName = (String)args[0];
		String popup = (String)args[1];
		
		Event e = new Event();
		e.setCommand(Command.PPON);
		e.setPopup(popup);
		e.getParams().put(PAGE_NAME, pageName);
		return e;
	}

	@Override
	public void handleEvent(Event e, XMLElement xmlElement) {
		
	}

}
