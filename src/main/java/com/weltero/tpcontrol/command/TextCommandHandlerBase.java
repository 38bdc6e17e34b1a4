/*
 * Base for commands of the form "addresses,states,text" that change one aspect of an element's
 * states. parseEvent stores the address range on the event and puts the state list and text in its
 * params. handleEvent reads them back and passes them, with the element from args[0], to the
 * subclass's action. It notifies the listener in args[1] only when action returns true.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.event.EventListener;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract public class TextCommandHandlerBase implements CommandHandler {

    /**
     * "1&3 , 2 , Hello" yields addresses "1&3", states "2" and text "Hello"; both commas are
     * required, and spaces around them are ignored.
     */
    private static Pattern pattern = Pattern.compile("([\\.&0-9]+)\\s*,\\s*([\\.&0-9]+)\\s*,\\s*(.*)");

    protected static final String PARAM_STATES = "states";
    protected static final String PARAM_TEXT = "text";

    public TextCommandHandlerBase() {
    }

    public void parseEvent(Event e, String cmd) {
        Matcher m = pattern.matcher(cmd);

        // The pattern always has three groups, so only find() decides whether the event is filled.
        if (m.find() && m.groupCount() == 3) {
            //--------------------parsing address range--------------------
            Iterator<Short> it = AbstractCommandHandler.getRange(m.group(1));
            e.setAddressCodeRange(it);

            //--------------------parsing states--------------------
            it = AbstractCommandHandler.getRange(m.group(2));
            ArrayList<Short> states = new ArrayList<Short>();
            // The single-use iterator is copied into a list, so handleEvent receives a List it can
            // pass to action.
            while (it.hasNext())
                states.add(it.next());
            e.getParams().put(PARAM_STATES, states);

            e.getParams().put(PARAM_TEXT, m.group(3));
        }
    }

    public void handleEvent(Event e, Object... args) {
        try {
            XMLElement xmlElement = (XMLElement) args[0];

            @SuppressWarnings("unchecked")
            List<Short> states = (List<Short>) e.getParams().get(PARAM_STATES);

            String text = (String) e.getParams().get(PARAM_TEXT);

            // If parseEvent never matched, states and text are null here and reach action
            // unchanged.
            boolean result = action(xmlElement, states, text);

            if (args.length > 1 && result) {
                EventListener eventListener = (EventListener) args[1];
                if (eventListener != null)
                    eventListener.onEvent(e, EventListener.DEFAULT);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public Event createEvent(Object... args) {
        return null;
    }

    public void handleEvent(Event e, XMLElement xmlElement) {
    }


    abstract protected boolean action(XMLElement xmlElement, List<Short> states, String text);
}
