/*
 * Sets the icon for the one-element list holding 0 to the low-byte decimal code of the first
 * params character, so char 300 gives "44"; returns 1 if the setter reports true.
 */
package com.weltero.tpcontrol.command.abmfdatacommand;

import com.weltero.tpcontrol.command.InternalCommand;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.Collections;

public class IDataCommandHandler implements ABMFHandler {

    @Override
    public int handle(XMLElement element, String params) {
        int i = params.charAt(0) & 0xFF;
        if (InternalCommand.setXMLElementIcon(element, Collections.singletonList(Short.valueOf((short) 0)), String.valueOf(i))) {
            return 1;
        }
        return 0;
    }
}
