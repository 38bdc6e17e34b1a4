/*
 * Sets the button's visibility from the parameter text, returning 1 when accepted, otherwise 0.
 * The state list is not used.
 */
package com.weltero.tpcontrol.command.bmfdatacommand;

import com.weltero.tpcontrol.command.InternalCommand;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.List;

public class SWDataCommandHandler implements BMFHandler {
    @Override
    public int handle(XMLElement element, List<Short> states, String params) {
        return InternalCommand.setButtonVisibility(element, params) ? 1 : 0;
    }
}
