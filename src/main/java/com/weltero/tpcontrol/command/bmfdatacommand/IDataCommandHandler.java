/*
 * Passes the parameter text to set the element's icon for the given states. Returns 1 when
 * accepted, otherwise 0.
 */
package com.weltero.tpcontrol.command.bmfdatacommand;

import com.weltero.tpcontrol.command.InternalCommand;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.List;

public class IDataCommandHandler implements BMFHandler {
    @Override
    public int handle(XMLElement component, List<Short> states, String params) {
        return InternalCommand.setXMLElementIcon(component, states, params) ? 1 : 0;
    }
}
