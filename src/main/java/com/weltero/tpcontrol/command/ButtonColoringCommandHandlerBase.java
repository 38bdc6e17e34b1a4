package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.event.EventListener;
import com.weltero.tpcontrol.utils.ColorHelper;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base class for Command Handlers that change colors of {@link com.weltero.tpcontrol.xml.page.Button} objects.
 */
public abstract class ButtonColoringCommandHandlerBase implements CommandHandler {

	/**
	 * An address range, a state range and a color, with optional spaces around the commas, e.g.
	 * "5, 1&2, #FF0000".
	 */
	private static Pattern pattern = Pattern.compile("([\\.&0-9]+)\\s*,\\s*([\\.&0-9]+)\\s*,\\s*([#a-zA-Z0-9]+)");

    public static final String PARAM_STATES	   = "states";
    public static final String PARAM_COLOR	   = "color";
	
	@Override
	public void parseEvent(Event e, String cmd) {
		Matcher m = pattern.matcher(cmd);

		// Without a match neither parameter is stored, and handleEvent then passes nulls to
		// action.
		if(m.find() && m.groupCount() == 3){
            Iterator<Short> it = AbstractCommandHandler.getRange(m.group(1));
            e.setAddressCodeRange(it);
            it = AbstractCommandHandler.getRange(m.group(2));
            // The states are copied into a list because an iterator can only be walked once.
            List<Short> states = new ArrayList<Short>();
            while(it.hasNext()) {
                states.add(it.next());
            }
            e.getParams().put(PARAM_STATES, states);
            // The color string is converted here, so handleEvent receives an Integer.
            e.getParams().put(PARAM_COLOR, ColorHelper.getColor(m.group(3)));
		}
	}
	
	
	@Override
	public void handleEvent(Event e, Object... args) {
		try {
            XMLElement xmlElement = (XMLElement)args[0];
			@SuppressWarnings("unchecked")
			List<Short> states = (List<Short>) e.getParams().get(PARAM_STATES);
			Integer color = (Integer)e.getParams().get(PARAM_COLOR);
			boolean result = action(xmlElement, states, color);
			// The listener gets refresh type 1 only when action reports a change.
			if(args.length > 1 && result){
				EventListener eventListener = (EventListener)args[1];
				if(eventListener != null){
                    eventListener.onEvent(e, EventListener.DEFAULT);
				}
			}
        } catch(Exception ex) {
			// Any failure, including a wrong argument type, is printed and the event is dropped.
			ex.printStackTrace();
		}
	}
	
	/**
	 * This method should implement the logic of the command.
	 * 
	 * @param button - Button that receives the command
	 * @param states - numbers of the states to change
	 * @param color - new color
	 * @return true if the operation was executed successfully and it changed the state of
	 * 	       the button
	 */
	protected abstract boolean action(XMLElement button, List<Short> states, Integer color);
	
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
