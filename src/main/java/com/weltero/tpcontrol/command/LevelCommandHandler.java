/*
 * Pushes a level value from the event into the LevelManager singleton at the event's level port
 * and code. It then hands the event to an optional listener as a LEVEL event.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.event.EventListener;
import com.weltero.tpcontrol.level.LevelManager;
import com.weltero.tpcontrol.xml.page.XMLElement;

public class LevelCommandHandler implements CommandHandler {

    public static final String PARAM_COMPONENT = "component";
    public static final String PARAM_LEVEL = "level";


    /**
     * Empty, so the level param must be put on the event by other code.
     */
    @Override
    public void parseEvent(Event e, String cmd) {

    }

    // Sets the LevelManager with the level value of the event.
    // args[1] is an optional EventListener
    @Override
    public void handleEvent(Event e, Object... args) {
        try {
            // A non-Integer value throws at this cast, and the catch then skips the listener as
            // well. A missing value skips only setLevel.
            Integer level = (Integer) e.getParams().get(PARAM_LEVEL);
            if (level != null)
                LevelManager.getInstance().setLevel(e.getLevelPort(), e.getLevelCode(), level);

            // also pass the event on if an EventListener was given
            if (args.length > 1) {
                EventListener eventListener = (EventListener) args[1];
                if (eventListener != null)
                    eventListener.onEvent(e, EventListener.LEVEL);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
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
