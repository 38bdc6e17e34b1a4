/*
 * Passes params unchanged as the bitmap for the one-element list holding 0, with false as the last
 * argument, returning 1 if the setter reports true.
 */
package com.weltero.tpcontrol.command.abmfdatacommand;

import com.weltero.tpcontrol.command.InternalCommand;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.Collections;

public class PDataCommandHandler implements ABMFHandler {

    @Override
    public int handle(XMLElement element, String params) {
        if (InternalCommand.setXMLElementBitmap(element, Collections.singletonList(Short.valueOf((short) 0)), params, false)) {
            return 1;
        }
        return 0;
    }
}
