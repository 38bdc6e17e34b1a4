/*
 * Parses the same addresses, states and text commands as its parent, but without requiring a comma
 * before the text. Handling and the action step stay with the parent and the subclass.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.event.Event;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract public class TextOptionalCommandHandlerBase extends TextCommandHandlerBase {

    /**
     * Group 3 always matches, possibly empty, so "5,1" stores "" as the text. A digit right after
     * the states joins them: "5,12" gives states "12" and an empty text.
     */
    private static Pattern pattern = Pattern.compile("([\\.&0-9]+)\\s*,\\s*([\\.&0-9]+)\\s*,?\\s*(.*)");

    public TextOptionalCommandHandlerBase() {
    }

    public void parseEvent(Event e, String cmd) {
        Matcher m = pattern.matcher(cmd);

        if (m.find()) {

            for (int i = 1; i <= m.groupCount(); i++) {
                if (i == 1) {
                    Iterator<Short> it = AbstractCommandHandler.getRange(m.group(i));
                    e.setAddressCodeRange(it);
                } else if (i == 2) {
                    Iterator<Short> it = AbstractCommandHandler.getRange(m.group(i));
                    ArrayList<Short> stateRange = new ArrayList<Short>();
                    while (it.hasNext())
                        stateRange.add(it.next());
                    e.getParams().put(PARAM_STATES, stateRange);
                } else if (i == 3) {
                    e.getParams().put(PARAM_TEXT, m.group(i));
                }
            }
        }
    }
}
