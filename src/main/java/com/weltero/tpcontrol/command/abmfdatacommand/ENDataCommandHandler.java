/*
 * Passes params unchanged to the button-enabled setter and returns 1 if it reports true, else 0.
 */
package com.weltero.tpcontrol.command.abmfdatacommand;

import com.weltero.tpcontrol.command.InternalCommand;
import com.weltero.tpcontrol.xml.page.XMLElement;

public class ENDataCommandHandler implements ABMFHandler {

    @Override
    public int handle(XMLElement element, String params) {
        if (InternalCommand.setButtonEnabled(element, params)) {
            return 1;
        }
        return 0;
    }
}
