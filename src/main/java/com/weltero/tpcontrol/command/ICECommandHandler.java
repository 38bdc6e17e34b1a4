/*
 * Runs the intercom ice action when the command arrives; the arguments are neither parsed nor
 * used.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.intercom.Intercom;
import com.weltero.tpcontrol.utils.Logger;
import com.weltero.tpcontrol.xml.page.XMLElement;

public class ICECommandHandler extends AbstractCommandHandler {
	public ICECommandHandler() {

	}

	@Override
	public void handleEvent(Event e, Object... args) {
		Logger.v("ICECommandHandler:handleEvent");
		Intercom intercom = Intercom.getInstance(true);
		// A null instance from getInstance(true) drops the command without effect.
		if (intercom != null)
			intercom.ice();
	}

	@Override
	public void handleEvent(Event e, XMLElement element) {
	}

	@Override
	public Event createEvent(Object... args) {
		return null;
	}

	@Override
	public void parseEvent(Event e, String cmd) {
	}
}
