/*
 * Shared flow for commands that carry an address code followed by text. parseEvent turns the first
 * character into an address range and stores the rest as text. handleEvent passes the element in
 * args[0] and that text to the subclass's action, and tells the listener in args[1] with DEFAULT
 * when action returns true. Exceptions during handling are printed and dropped.
 */
package com.weltero.tpcontrol.command;

import android.util.Log;

import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.event.EventListener;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.Iterator;

public abstract class ATextCommandHandlerBase implements CommandHandler {
	private final String TAG = this.getClass().getSimpleName();
	protected static final String PARAM_TEXT = "text";
	protected static final String PARAM_STATES = "states";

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
			String text = (String) e.getParams().get(PARAM_TEXT);
			boolean confirm = action(xmlElement, text);
			if(args.length > 1 && confirm){
				EventListener eventListener = (EventListener) args[1];
				if (eventListener != null) {
					eventListener.onEvent(e, EventListener.DEFAULT);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void parseEvent(Event e, String cmd)  {
		Log.i(TAG, "public void parseEvent()....");
		Log.i(TAG, "cmd is - "+ cmd );
		if (cmd != null) {
			String symbol = String.valueOf(cmd.codePointAt(0));
			Iterator<Short> it = AbstractCommandHandler.getRange(symbol);
			e.setAddressCodeRange(it);
			e.getParams().put(PARAM_TEXT, cmd.substring(1, cmd.length()));
		}
	}

	/**
	 * Returns whether the element changed. The text may be null when parsing stored none.
	 */
	protected abstract boolean action(XMLElement xmlElement, String text);
}
