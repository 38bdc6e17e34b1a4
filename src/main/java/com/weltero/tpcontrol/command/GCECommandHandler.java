/*
 * Turns sending of touch events on or off from the single command argument, which parseEvent
 * stores under ARG1 and handleEvent reads.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.view.TouchEventManager;
import com.weltero.tpcontrol.xml.page.XMLElement;

public class GCECommandHandler implements CommandHandler {

	public GCECommandHandler() {
	}

	@Override
	public Event createEvent(Object... args) {
		return null;
	}

	@Override
	public void handleEvent(Event e, XMLElement element) {

	}

	@Override
	public void handleEvent(Event e, Object... args) {
		String value = (String) e.getParams().get("ARG1");
		if (value != null)
			value = value.trim();
		else
			value = "";
		// Only "ON" in any case, or "1", enables sending; anything else, including a missing
		// argument, disables it.
		TouchEventManager.getInstance().setSendEvent(value.equalsIgnoreCase("ON") || value.equals("1"));
	}

	@Override
	public void parseEvent(Event e, String cmd) {
		if (cmd != null)
			e.getParams().put("ARG1", cmd);

	}

}
