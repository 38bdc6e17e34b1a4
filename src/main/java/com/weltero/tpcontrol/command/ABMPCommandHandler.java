/*
 * Sets an element's bitmap from command text. parseEvent takes the low byte of the first character
 * as the address code, accepting 1 to 254, and stores the rest as text. handleEvent applies that
 * text to the element in args[0] and notifies the listener in args[1] with DEFAULT only when the
 * bitmap changed.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.event.EventListener;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.Collections;
import java.util.Iterator;

public class ABMPCommandHandler implements CommandHandler {
	private final String PARAM_TEXT = "text";


	@Override
	public Event createEvent(Object... args) {
		return null;
	}

	@Override
	public void handleEvent(Event e, Object... args)  {
		XMLElement xmlElement = (XMLElement) args[0];
		String data = (String) e.getParams().get(PARAM_TEXT);
		if (data != null) {
			// bit map bundle
			boolean changed = InternalCommand.setXMLElementBitmap(xmlElement, Collections.singletonList((short) 0), data, false);
			if(args.length > 1 && changed){
				EventListener eventListener = (EventListener) args[1];
				if (eventListener != null) {
					eventListener.onEvent(e, EventListener.DEFAULT);
				}
			}

		}
	}

	@Override
	public void handleEvent(Event e, XMLElement xmlElement) {

	}

	@Override
	public void parseEvent(Event e, String cmd)  {
		short low = (short) (cmd.charAt(0) & 0xFF);
		if (low > 0 && low < 0xFF) {
			Iterator<Short> it = AbstractCommandHandler.getRange(low);
			e.setAddressCodeRange(it);
			e.getParams().put(PARAM_TEXT, cmd.substring(1));
		}
	}
}
