/*
 * Passes params unchanged to the range-low setter and returns 3 rather than 1 if it reports true,
 * else 0.
 */
package com.weltero.tpcontrol.command.abmfdatacommand;

import com.weltero.tpcontrol.command.InternalCommand;
import com.weltero.tpcontrol.xml.page.XMLElement;

public class GLDataCommandHandler implements ABMFHandler {

    @Override
    public int handle(XMLElement element, String params) {
        if (InternalCommand.setButtonRangeLow(element, params)) {
            return 3;
        }
        return 0;
    }
}
