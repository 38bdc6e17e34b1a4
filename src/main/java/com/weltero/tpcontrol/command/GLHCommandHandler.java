/*
 * Sends the value to InternalCommand.setButtonRangeHigh and returns 3, not 1, on success,
 * otherwise 0.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.xml.page.XMLElement;

public class GLHCommandHandler extends ButtonCommandHandlerBase {

    @Override
    protected int action(XMLElement button, String value) {
        return InternalCommand.setButtonRangeHigh(button, value) ? 3 : 0;
    }
}
