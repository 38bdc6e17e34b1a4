/*
 * Plays a double beep on the shared player. It passes true when the event's command name is
 * "ADBEEP", ignoring case, and false for any other name. Parsing does nothing and createEvent
 * returns null.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.xml.page.XMLElement;

public class ADBEEPCommandHandler implements CommandHandler {

	@Override
	public Event createEvent(Object... args) {

		return null;
	}

	@Override
	public void handleEvent(Event e, Object... args)  {

		if (e.getCommand().getCmd().equalsIgnoreCase("ADBEEP") ) {
			AppContext.getInstance().getPlayer().beepDouble(true);
		} else {
			AppContext.getInstance().getPlayer().beepDouble(false);
		}

	}

	@Override
	public void handleEvent(Event e, XMLElement xmlElement) {

	}

	@Override
	public void parseEvent(Event e, String cmd)  {

	}

}
