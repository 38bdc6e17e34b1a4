/*
 * Sets the button's inverted-range setting from the parameter text, returning 1 when accepted,
 * otherwise 0. The states are unused.
 */
package com.weltero.tpcontrol.command.bmfdatacommand;

import com.weltero.tpcontrol.command.InternalCommand;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.List;

public class GIDataCommandHandler implements BMFHandler {
    @Override
    public int handle(XMLElement element, List<Short> states, String params) {
        return InternalCommand.setButtonInvertedRange(element, params) ? 1 : 0;
    }
}
