package com.weltero.tpcontrol.command;

import android.util.Log;

import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.event.EventListener;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Submits a text area for the addressed buttons. Only the address range is read from the command
 * data.
 */
public class BSMCommandHandler implements CommandHandler {

	private final String TAG = this.getClass().getSimpleName();
	
	private static Pattern pattern = Pattern.compile("([\\.&0-9]+)");

    @Override
	public void handleEvent(Event e, Object... args) {
		XMLElement button = (XMLElement) args[0];
		boolean result = InternalCommand.submitTextArea(button);
		// The listener gets refresh type 1 only when a second argument is present and the submit
		// reported success.
		if(args.length > 1 && result){
			EventListener eventListener = (EventListener)args[1];
			if(eventListener != null){
				eventListener.onEvent(e, EventListener.DEFAULT);
			}
		}
	}

    /**
     * Parse data that comes with this command
     * @param e event to parse
     * @param cmdData data to parse
     */
    @Override
	public void parseEvent(Event e, String cmdData){
		Log.i(TAG, "public void parseEvent()... cmdData=" + cmdData);
		// Null data leaves the event's address range unset.
		if (cmdData == null) {
			return;
		}

		Matcher m = pattern.matcher(cmdData);

		// find() takes the first run of digits, '.' and '&' anywhere in the data, and anything
		// after it is ignored.
		if(m.find()){
			if(m.groupCount() >= 1){
				Iterator<Short> it = AbstractCommandHandler.getRange(m.group(1));
				e.setAddressCodeRange(it);
			}
		}
	}

    /**
     * This method is not supported. Do not use it.
     * @param args commands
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
