/*
 * Parses the parameter as a color and sets the element's border color for the listed states,
 * returning 1 on success. Any exception thrown while parsing or setting yields 0.
 */
package com.weltero.tpcontrol.command.bmfdatacommand;

import com.weltero.tpcontrol.command.InternalCommand;
import com.weltero.tpcontrol.utils.ColorHelper;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.List;

public class CBDataCommandHandler implements BMFHandler {
    @Override
    public int handle(XMLElement element, List<Short> states, String params) {
        try {
            return InternalCommand.setXMLElementBorderColor(element, states, ColorHelper.getColor(params)) ? 1 : 0;
        } catch (Exception ignore) {}

        return 0;
    }
}
