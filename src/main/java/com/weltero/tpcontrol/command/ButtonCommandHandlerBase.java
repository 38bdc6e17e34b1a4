package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.event.EventListener;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base class for command handlers that do something with {@link com.weltero.tpcontrol.xml.page.Button} objects.
 */
public abstract class ButtonCommandHandlerBase implements CommandHandler { 
	
	/**
	 * Group 2 takes the rest of the line, commas included, and may be empty.
	 */
	private static Pattern pattern = Pattern.compile("([\\.&0-9]+)" + "\\s*,\\s*" + "(.*)");
	
	public static final String PARAM_TEXT			   = "text";
	
	@Override
	public void parseEvent(Event e, String cmd) {
		Matcher m = pattern.matcher(cmd);
		
		// Without a match no text is stored, and action then receives null.
		if(m.find() && m.groupCount() == 2){
			Iterator<Short> it = AbstractCommandHandler.getRange(m.group(1));
			e.setAddressCodeRange(it);
			e.getParams().put(PARAM_TEXT, m.group(2));
		}
	}
	
	
	@Override
	public void handleEvent(Event e, Object... args) {
		// There is no catch here, so a first argument that is not an XMLElement throws to the
		// caller.
		XMLElement button = (XMLElement)args[0];
        String enableString = (String)e.getParams().get(PARAM_TEXT);
		int result = action(button, enableString);
		// A non-zero result from action is forwarded unchanged as the refresh type.
		if(args.length > 1 && result != 0){
			EventListener eventListener = (EventListener)args[1];
			if(eventListener != null){
				eventListener.onEvent(e, result);
			}
		}
	}
	
	/**
	 * This method should implement the logic of the command.
	 * 
	 * @param button - XMLElement that receives the command
	 * @param enableStr - specifies if some action should be enabled or disabled, or "" if
	 *                    none is needed in this case
	 * @return the refresh type passed to the listener, or 0 if nothing has to be refreshed
	 */
	protected abstract int action(XMLElement button, String enableStr);
	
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
