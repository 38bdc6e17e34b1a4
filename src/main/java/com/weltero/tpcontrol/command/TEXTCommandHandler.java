/*
 * Sets an element's text from commands of the form "address-text". parseEvent splits the command
 * with a regex into an address range and the text, which it stores under "text". handleEvent turns
 * each "|" into a line break and writes the text to state 0 of the element in args[0]. It then
 * notifies the optional listener in args[1] only on success.
 */
package com.weltero.tpcontrol.command;

import android.util.Log;

import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.event.EventListener;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.Collections;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TEXTCommandHandler extends AbstractCommandHandler {

    private final String TAG = this.getClass().getSimpleName();

    /**
     * The greedy address group stops at the hyphen: "1.3-Hi|There" gives address "1.3" and text
     * "Hi|There". Because find() is unanchored, any leading characters outside the address set are
     * skipped.
     */
    private static Pattern pattern = Pattern.compile("([\\.&0-9]+)-(.*)");

    public static final String PARAM_TEXT = "text";

    public TEXTCommandHandler() {
        super();
    }

    @Override
    public void handleEvent(Event e, Object... args) {

        try {
            XMLElement xmlElement = (XMLElement) args[0];

            String text = (String) e.getParams().get(PARAM_TEXT);
            if (text != null) {
                text = text.replaceAll("\\|", "\n");
            } else {
                // A missing text param writes an empty string rather than null.
                text = new String();
            }

            boolean result = InternalCommand.setXMLElementText(xmlElement, Collections.singletonList((short) 0), text);

            if (args.length > 1 && result) {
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
    public void parseEvent(Event e, String cmd) {
        Matcher m = pattern.matcher(cmd);
        Log.i(TAG, "public void parseEvent()....");
        Log.i(TAG, "cmd is - " + cmd);
        // When the command does not match, the event gets neither a range nor a text.
        if (m.find()) {
            Iterator<Short> it = getRange(m.group(1));
            e.setAddressCodeRange(it);
            e.getParams().put(PARAM_TEXT, m.group(2));
        }
    }

    @Override
    public Event createEvent(Object... args) {
        return null;
    }

    @Override
    public void handleEvent(Event e, XMLElement xmlElement) {
    }
}
