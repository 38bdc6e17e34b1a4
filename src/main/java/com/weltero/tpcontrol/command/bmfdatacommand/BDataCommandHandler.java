/*
 * Sets the element's border style from the parameter text. Returns 1 when InternalCommand accepts
 * it, otherwise 0. The state list is not used.
 */
package com.weltero.tpcontrol.command.bmfdatacommand;

import com.weltero.tpcontrol.command.InternalCommand;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.List;

public class BDataCommandHandler implements BMFHandler {
    @Override
    public int handle(XMLElement element, List<Short> states, String borderStyleString) {
        return InternalCommand.setXMLElementBorderStyle(element, borderStyleString) ? 1 : 0;
    }
}
