/*
 * Passes the parameter string as unicode text for the element's given states. Returns 1 when
 * accepted, otherwise 0.
 */
package com.weltero.tpcontrol.command.bmfdatacommand;

import com.weltero.tpcontrol.command.InternalCommand;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.List;

public class UNDataCommandHandler implements BMFHandler {
    @Override
    public int handle(XMLElement element, List<Short> states, String unicode) {
        return InternalCommand.setXMLElementUnicode(element, states, unicode) ? 1 : 0;
    }
}
