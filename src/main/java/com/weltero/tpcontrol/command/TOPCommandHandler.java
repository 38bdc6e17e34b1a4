/*
 * Sets the shared static flag isTOPCommandEnabled from the command argument during parseEvent;
 * handleEvent does nothing.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.utils.Logger;
import com.weltero.tpcontrol.xml.page.XMLElement;

public class TOPCommandHandler extends AbstractCommandHandler {

	public static boolean isTOPCommandEnabled = false;

	public TOPCommandHandler() {
	}

	@Override
	public Event createEvent(Object... args) {
		return null;
	}

	@Override
	public void handleEvent(Event e, Object... args) {

	}

	@Override
	public void handleEvent(Event e, XMLElement element) {

	}

	@Override
	public void parseEvent(Event e, String cmd) {
		try {
			// "1" enables the flag and "0" disables it; other numbers leave it unchanged, and null
			// or non-numeric text is only logged.
			int flag = Integer.valueOf(cmd);
			if (flag == 1)
				isTOPCommandEnabled = true;
			else if (flag == 0)
				isTOPCommandEnabled = false;
		} catch (NumberFormatException nfe) {
			Logger.d(nfe.toString());
		}
	}
}
