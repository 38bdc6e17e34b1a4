/*
 * Applies a text made of percent-prefixed sub-commands to one element. parseEvent takes the low
 * byte of the first character as an address code and stores the rest as text. handleEvent splits
 * that text into segments, runs each one through ABMFDataCommand against the element in args[0],
 * and reports the OR of their results to the listener in args[1].
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.command.abmfdatacommand.ABMFDataCommand;
import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.event.EventListener;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ABMFCommandHandler implements CommandHandler {
	private final String PARAM_TEXT = "text";
	/**
	 * Each match starts at a percent sign followed by uppercase letters and runs up to the next
	 * percent sign, so "%MFabc%XY1" yields "%MFabc" and then "%XY1".
	 */
	private static Pattern dataPattern = Pattern.compile("(%[A-Z]+[^%]*)");

	@Override
	public Event createEvent(Object... args) {
		return null;
	}
	@Override
	public void handleEvent(Event e, XMLElement xmlElement) {
	}


	@Override
	public void handleEvent(Event e, Object... args)  {
		try {
			XMLElement xmlElement = (XMLElement) args[0];
			String data = (String) e.getParams().get(PARAM_TEXT);
			if (data != null) {
				int result = 0;
				// logic for %MF
				Matcher m = dataPattern.matcher(data);
				String commandString;
				while (m.find()) {
					commandString = m.group(1);
					result |= ABMFDataCommand.execute(commandString, xmlElement);
				}
				// The listener is skipped when every segment returned 0 or when no listener was
				// passed.
				if(args.length > 1 && result != 0) {
					EventListener eventListener = (EventListener) args[1];
					if (eventListener != null) {
						eventListener.onEvent(e, Integer.valueOf(result));
					}
				}
			}


		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	@Override
	public void parseEvent(Event e, String cmd)  {
		// Only the low byte counts, so a character 0x0105 gives 5. Codes 0 and 255 are rejected,
		// which leaves the event with no range and no text.
		short low = (short) (cmd.charAt(0) & 0xFF);
		if (low > 0 && low < 0xFF) {
			Iterator<Short> it = AbstractCommandHandler.getRange(low);
			e.setAddressCodeRange(it);
			e.getParams().put(PARAM_TEXT, cmd.substring(1));
		}
	}
}
