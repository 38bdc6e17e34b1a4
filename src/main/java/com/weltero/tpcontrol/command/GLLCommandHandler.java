/*
 * Sends the value to InternalCommand.setButtonRangeLow and returns 3, not 1, on success, otherwise
 * 0.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.xml.page.XMLElement;

public class GLLCommandHandler extends ButtonCommandHandlerBase {

    @Override
    protected int action(XMLElement button, String value) {
        return InternalCommand.setButtonRangeLow(button, value) ? 3 : 0;
    }
}
