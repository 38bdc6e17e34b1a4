/*
 * Passes the parameter text to set the element's icon alignment for the given states. Returns 1
 * when accepted, otherwise 0.
 */
package com.weltero.tpcontrol.command.bmfdatacommand;

import com.weltero.tpcontrol.command.InternalCommand;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.List;

public class JIDataCommandHandler implements BMFHandler {
    @Override
    public int handle(XMLElement element, List<Short> states, String params) {
        return InternalCommand.setXMLElementIconAlignment(element, states, params) ? 1 : 0;
    }
}
