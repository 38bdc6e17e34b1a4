/*
 * Passes params unchanged as the word-wrap setting for the one-element list holding 0, returning 1
 * if the setter reports true, else 0.
 */
package com.weltero.tpcontrol.command.abmfdatacommand;

import com.weltero.tpcontrol.command.InternalCommand;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.Collections;

public class WWDataCommandHandler implements ABMFHandler {

    @Override
    public int handle(XMLElement element, String params) {
        if (InternalCommand.setXMLElementWordWrap(element, Collections.singletonList(Short.valueOf((short) 0)), params)) {
            return 1;
        }
        return 0;
    }
}
