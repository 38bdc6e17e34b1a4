/*
 * Sets the element's text for the given states to the parameter string. Returns 1 when accepted,
 * otherwise 0.
 */
package com.weltero.tpcontrol.command.bmfdatacommand;

import com.weltero.tpcontrol.command.InternalCommand;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.List;

public class TDataCommandHandler implements BMFHandler {
    @Override
    public int handle(XMLElement element, List<Short> states, String text) {
        return InternalCommand.setXMLElementText(element, states, text) ? 1 : 0;
    }
}
