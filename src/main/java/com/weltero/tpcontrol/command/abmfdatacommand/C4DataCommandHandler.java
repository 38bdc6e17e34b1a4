/*
 * Sets the border color for the one-element list holding 1 from a color looked up by the first
 * params character, returning 1 if the setter reports true, else 0.
 */
package com.weltero.tpcontrol.command.abmfdatacommand;

import com.weltero.tpcontrol.command.InternalCommand;
import com.weltero.tpcontrol.utils.ColorHelper;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.Collections;

public class C4DataCommandHandler implements ABMFHandler {

    @Override
    public int handle(XMLElement element, String params) {
        // Keeps only the low byte: char 256 gives 0, looked up as "0".
        int c = params.charAt(0) & 0xFF;
        Integer color = ColorHelper.getColor(String.valueOf(c));
        if (InternalCommand.setXMLElementBorderColor(element, Collections.singletonList(Short.valueOf((short) 1)), color)) {
            return 1;
        }
        return 0;
    }
}
