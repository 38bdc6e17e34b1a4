/*
 * Sets the element's mask image for the given states, taking the parameter text as a file name.
 * Returns 1 when accepted, otherwise 0.
 */
package com.weltero.tpcontrol.command.bmfdatacommand;

import com.weltero.tpcontrol.command.InternalCommand;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.List;

public class MIDataCommandHandler implements BMFHandler {
    @Override
    public int handle(XMLElement component, List<Short> states, String fileName) {
        return InternalCommand.setXMLElementMaskImage(component, states, fileName) ? 1 : 0;
    }
}
