/*
 * Sets the button's feedback from the parameter, returning the EventListener.FEEDBACK flag on
 * success rather than 1, or 0 otherwise. The state list is not used.
 */
package com.weltero.tpcontrol.command.bmfdatacommand;

import com.weltero.tpcontrol.command.InternalCommand;
import com.weltero.tpcontrol.event.EventListener;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.List;

public class OTDataCommandHandler implements BMFHandler {
    @Override
    public int handle(XMLElement element, List<Short> states, String params) {
        return InternalCommand.setButtonFeedback(element, params) ? EventListener.FEEDBACK : 0;
    }
}
