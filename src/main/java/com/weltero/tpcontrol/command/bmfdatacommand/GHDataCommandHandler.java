/*
 * Sets the range high value from the parameter, returning 3 rather than 1 on success, which sets
 * both low flag bits. The states are unused.
 */
package com.weltero.tpcontrol.command.bmfdatacommand;

import com.weltero.tpcontrol.command.InternalCommand;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.List;

public class GHDataCommandHandler implements BMFHandler {
    @Override
    public int handle(XMLElement element, List<Short> states, String params) {
        return InternalCommand.setButtonRangeHigh(element, params) ? 3 : 0;
    }
}
