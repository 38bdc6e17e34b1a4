/*
 * Sets text alignment for the one-element list holding 0 to a value from 1 to 9 taken from params;
 * empty params or any other value return 0.
 */
package com.weltero.tpcontrol.command.abmfdatacommand;

import com.weltero.tpcontrol.command.InternalCommand;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.Collections;

public class JDataCommandHandler implements ABMFHandler {

    @Override
    public int handle(XMLElement element, String params) {
        if (params.isEmpty()) {
            return 0;
        }
        int j = params.charAt(0) & 0xFF;
        // A first char above 9 means digits, so the whole string is parsed: "7" gives 7, "12"
        // fails the range check, and "x" throws.
        if (j > 9) {
            j = Integer.parseInt(params);
        }
        if (j >= 1 && j <= 9) {
            if (InternalCommand.setXMLElementTextAlignment(element, Collections.singletonList(Short.valueOf((short) 0)), String.valueOf(j))) {
                return 1;
            }
        }
        return 0;
    }
}
