/*
 * Contract for command handlers: parseEvent fills an Event from command text and handleEvent
 * carries it out. The string constants are regex fragments that handlers join into patterns.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.xml.page.XMLElement;

public interface CommandHandler {

    /**
     * Each fragment in parentheses adds one capture group; COMA and COMA_MAYBE add none.
     */
    public static final String RANGE = "([\\.&0-9]+)";
    public static final String COMA = "\\s*,\\s*";
    public static final String COMA_MAYBE = "\\s*,?\\s*";
    public static final String TEXT = "(.*)";
    public static final String INTEGER = "([0-9]+)";

    public static final String PAGE_NAME = "([a-zA-Z0-9-/_\\[\\] ]+)";

    public static final String  COLOR = "([#a-zA-Z0-9]+)";

    void handleEvent(Event e, Object... args);

    void parseEvent(Event e, String cmd);


    Event createEvent(Object... args);

    void handleEvent(Event e, XMLElement xmlElement);

}
