/*
 * Sets text alignment for the given states from the parameter, returning 1 when accepted,
 * otherwise 0. It serves both %JT and %J.
 */
package com.weltero.tpcontrol.command.bmfdatacommand;

import com.weltero.tpcontrol.command.InternalCommand;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.List;

public class JTDataCommandHandler implements BMFHandler {
    @Override
    public int handle(XMLElement element, List<Short> states, String params) {
        return InternalCommand.setXMLElementTextAlignment(element, states, params) ? 1 : 0;
    }
}
