/*
 * Sets the border style to the decimal code of the first params character (char 3 gives "3"),
 * returning 1 if the setter reports true, else 0; empty params throw.
 */
package com.weltero.tpcontrol.command.abmfdatacommand;

import com.weltero.tpcontrol.command.InternalCommand;
import com.weltero.tpcontrol.xml.page.XMLElement;

public class BDataCommandHandler implements ABMFHandler {

    @Override
    public int handle(XMLElement element, String params) {
        int b = params.charAt(0);
        if (InternalCommand.setXMLElementBorderStyle(element, String.valueOf(b))) {
            return 1;
        }
        return 0;
    }
}
