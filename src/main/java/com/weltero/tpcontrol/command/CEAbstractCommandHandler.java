/*
 * Base for handlers that report an element's current per-state attributes by sending custom
 * events. parseEvent reads an address range and a list of state numbers into the Event.
 * handleEvent copies the element's address code and port into fields, then calls
 * sendParamFromState for each requested state. Each subclass reads one attribute there and calls
 * sendCustomEvent with these shared fields.
 */
package com.weltero.tpcontrol.command;

import android.util.Log;

import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.xml.page.State;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class CEAbstractCommandHandler extends AbstractCommandHandler {

    private final String TAG = this.getClass().getSimpleName();
	private static Pattern pattern = Pattern.compile("([\\.&0-9]+)" + "\\s*,\\s*" + "([\\.&0-9]+)");
	
	protected short addressCode;
	protected short addressPort;
	protected short stateNumber;
	/**
	 * Subclasses that never assign param send this default 9; the others overwrite it before every
	 * send.
	 */
	protected short param = (short)9;
	protected short extra = 0;
	public static final String PARAM_STATES		    = "states";
	protected short flag = 0;
	
	
	/**
	 * Formats an ARGB color as "#RRGGBBAA".
	 */
	protected String getStringColor(int param) {
		StringBuilder returnValue = new StringBuilder();
		returnValue.append(Integer.toHexString(param).toUpperCase());
		// Pads short hex values: 0xFF becomes "000000FF" and finally "#0000FF00"; negative ints
		// already give eight digits.
		while (returnValue.length() != 8)
			returnValue.insert(0, "0");
		// Moves the leading alpha pair to the end: 0x80FF0000 gives "80FF0000", then "#FF000080".
		String tempstr = returnValue.substring(0, 2);
		returnValue.delete(0, 2);
		returnValue.append(tempstr);
		returnValue.insert(0, "#");
		return returnValue.toString(); 
	}

	@Override
	public void parseEvent(Event e, String cmd) {
		Matcher m = pattern.matcher(cmd);
		// The pattern always has two groups, so only find() decides whether anything is stored.
		if(m.find() && m.groupCount() == 2){
			Iterator<Short> it = AbstractCommandHandler.getRange(m.group(1));
			e.setAddressCodeRange(it);
			it = AbstractCommandHandler.getRange( m.group(2));
			List<Short> states = new ArrayList<Short>();
			while(it.hasNext())
				states.add(it.next());
			e.getParams().put(PARAM_STATES, states);
		}
	}
	
	
	@Override
	public void handleEvent(Event e, Object... args) {
		try {
            XMLElement xmlElement = (XMLElement)args[0];

            @SuppressWarnings("unchecked")
			List<Short> states = (List<Short>) e.getParams().get(PARAM_STATES);
			// With no parsed states, for example after a failed match, nothing is sent.
			if (states == null)
				return;
			// Kept in fields because the subclasses read them when calling sendCustomEvent.
			addressCode = xmlElement.getAddressCode();
			addressPort = xmlElement.getAddressPort();


			for (Short index : states) {
				short stateIndex = index;

				// State 0 stands for all states
				if (stateIndex == 0) {
					List<State> stateList = xmlElement.getStates();
                    for (State st : stateList) {
						sendParamFromState(st);
                    }
					// The return ends the whole loop: [0, 2] sends every state once and skips 2,
					// while [2, 0] sends state 2 and then all states.
					return;
				}
				State state = xmlElement.getStateByIndex(stateIndex);
				sendParamFromState(state);
			}
        } catch(Exception ex) {
			// Errors are logged and swallowed, so one failing state stops the states after it.
			Log.i(TAG, ex.getLocalizedMessage());
		}
	}
	
	/**
	 * Package-private, so implementations must live in this package; it is called once per state
	 * to send.
	 */
	abstract void sendParamFromState(State st); 
	
	/**
	 * This method is not supported. Do not use it.
	 * @return null
	 */
	@Override
	public Event createEvent(Object...args) {
		return null;
	}


	/**
	 * This method is not supported. Do not use it.
	 * @param e not supported
	 * @param xmlElement not supported
	 */
	@Override
	public void handleEvent(Event e, XMLElement xmlElement) {

	}
	

}
