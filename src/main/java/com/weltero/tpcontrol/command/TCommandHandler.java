/*
 * Sets an element's text from a command whose first character picks the target address and whose
 * remaining characters are the text. parseEvent stores the address range on the event and the text
 * in its params under "text". handleEvent later reads that text back and turns each "|" into a
 * line break. It then writes the text either through InternalCommand to state 0, or directly onto
 * a Page's state or onto every state of a Button.
 */
package com.weltero.tpcontrol.command;

import android.util.Log;

import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.event.EventListener;
import com.weltero.tpcontrol.xml.page.Button;
import com.weltero.tpcontrol.xml.page.Page;
import com.weltero.tpcontrol.xml.page.State;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class TCommandHandler extends AbstractCommandHandler {

    private final String TAG = this.getClass().getSimpleName();

    private final String PARAM_TEXT = "text";

    public TCommandHandler() {
        super();
    }

    @Override
    public void handleEvent(Event e, Object... args) {

        try {
            XMLElement xmlElement = (XMLElement) args[0];

            String text = (String) e.getParams().get(PARAM_TEXT);
            if (text != null) {
                // replaceAll takes a regex, so the pipe must be escaped; "A|B" becomes "A" and "B"
                // on two lines.
                text = text.replaceAll("\\|", "\n");
            } else {
                text = new String();
            }

            // Only state 0 is written, and the listener in args[1] is called only when the setter
            // reports success.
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
        Log.i(TAG, "public void parseEvent()....");
        Log.i(TAG, "cmd is - " + cmd);
        // A null command leaves the event without a range or text.
        if (cmd != null) {
            // the first character's code point selects the address
            String symbol = String.valueOf(cmd.codePointAt(0));

            // The code point becomes its decimal string, so "AHello" gives the address string "65"
            // for getRange and stores "Hello" as the text.
            Iterator<Short> it = getRange(symbol);
            e.setAddressCodeRange(it);
            e.getParams().put(PARAM_TEXT, cmd.substring(1, cmd.length()));
        }
    }

    @Override
    public Event createEvent(Object... args) {
        return null;
    }


    @Override
    public void handleEvent(Event e, XMLElement xmlElement) {
        Log.i(TAG, "public void handleEvent()....xml");
        String text = (String) e.getParams().get(PARAM_TEXT);
        if (text != null) {
            text = text.replaceAll("\\|", "\n");
        } else {
            text = new String();
        }
        if (xmlElement instanceof Page) {
            Page page = (Page) xmlElement;
            page.getState().setText(text);
        } else {
            // Any element that is not a Page is cast to Button, and every one of its states gets
            // the same text.
            Button button = (Button) xmlElement;
            List<State> states = button.getStates();
            for (State state : states) {
                state.setText(text);
            }
        }
    }
}
