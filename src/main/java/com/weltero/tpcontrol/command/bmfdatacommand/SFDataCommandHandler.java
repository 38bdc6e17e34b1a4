/*
 * Sets text-area focus on the element from the parameter text, returning 1 when accepted,
 * otherwise 0. The state list is not used.
 */
package com.weltero.tpcontrol.command.bmfdatacommand;

import com.weltero.tpcontrol.command.InternalCommand;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.List;

public class SFDataCommandHandler implements BMFHandler {
    @Override
    public int handle(XMLElement element, List<Short> states, String params) {
        return InternalCommand.setTextAreaFocus(element, params) ? 1 : 0;
    }
}
