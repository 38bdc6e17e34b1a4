/*
 * Sets the fill color for the one-element list holding 2 from a color looked up by the first
 * params character, returning 1 if the setter reports true, else 0.
 */
package com.weltero.tpcontrol.command.abmfdatacommand;

import com.weltero.tpcontrol.command.InternalCommand;
import com.weltero.tpcontrol.utils.ColorHelper;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.Collections;

public class C1DataCommandHandler implements ABMFHandler {

    @Override
    public int handle(XMLElement element, String params) {
        // Keeps only the low byte: char 321 gives 65, looked up as "65".
        int c = params.charAt(0) & 0xFF;
        Integer color = ColorHelper.getColor(String.valueOf(c));
        if (InternalCommand.setXMLElementFillColor(element, Collections.singletonList(Short.valueOf((short) 2)), color)) {
            return 1;
        }
        return 0;
    }
}
