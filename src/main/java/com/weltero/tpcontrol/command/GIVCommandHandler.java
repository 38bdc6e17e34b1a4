/*
 * Passes the value to InternalCommand.setButtonInvertedRange and returns 1 on a true result,
 * otherwise 0.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.xml.page.XMLElement;

public class GIVCommandHandler extends ButtonCommandHandlerBase {

    @Override
    protected int action(XMLElement button, String value) {
        return InternalCommand.setButtonInvertedRange(button, value) ? 1 : 0;
    }
}
