/*
 * Changes an element's font from a two-character command. parseEvent reads the address code from
 * the low byte of the first character and a font value from the second. handleEvent turns that
 * value back into a one-character string, applies it to the element in args[0], and notifies the
 * listener in args[1] with DEFAULT when the font changed.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.event.EventListener;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.Collections;
import java.util.Iterator;

public class AFONCommandHandler implements CommandHandler {
	private static final String PARAM_FONT_SIZE = "fontSize";

	@Override
	public Event createEvent(Object... args) {

		return null;
	}

	@Override
	public void handleEvent(Event e, Object... args)  {
		XMLElement xmlElement = (XMLElement) args[0];
		Integer value = (Integer) e.getParams().get(PARAM_FONT_SIZE);
		if (value != null) {
			boolean changed = InternalCommand.setXMLElementFont(xmlElement, Collections.singletonList((short) 0), String.valueOf((char)value.intValue()));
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
		// Both characters are read before the range check, so cmd must hold at least two
		// characters.
		short low = (short) (cmd.charAt(0) & 0xFF);
		int fontSize = cmd.charAt(1) & 0xFF;
		if (low > 0 && low < 0xFF) {
			Iterator<Short> it = AbstractCommandHandler.getRange(low);
			e.setAddressCodeRange(it);
			e.getParams().put(PARAM_FONT_SIZE, fontSize);
		}
	}

}
