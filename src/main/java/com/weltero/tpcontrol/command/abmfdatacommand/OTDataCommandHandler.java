/*
 * Passes params unchanged to the button feedback setter and returns the EventListener.FEEDBACK
 * flag instead of 1 if it reports true, else 0.
 */
package com.weltero.tpcontrol.command.abmfdatacommand;

import com.weltero.tpcontrol.command.InternalCommand;
import com.weltero.tpcontrol.event.EventListener;
import com.weltero.tpcontrol.xml.page.XMLElement;

public class OTDataCommandHandler implements ABMFHandler {

    @Override
    public int handle(XMLElement element, String params) {
        if (InternalCommand.setButtonFeedback(element, params)) {
            return EventListener.FEEDBACK;
        }
        return 0;
    }
}
