/*
 * Sets the element's bitmap for the given states from the parameter, always passing false as the
 * last argument. Returns 1 on success, otherwise 0.
 */
package com.weltero.tpcontrol.command.bmfdatacommand;

import com.weltero.tpcontrol.command.InternalCommand;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.List;

public class PDataCommandHandler implements BMFHandler {
    @Override
    public int handle(XMLElement component, List<Short> states, String params) {
        return InternalCommand.setXMLElementBitmap(component, states, params, false) ? 1 : 0;
    }
}
