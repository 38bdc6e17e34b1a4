/*
 * Passes the value to InternalCommand.setButtonRangeDragIncrement and yields 1 if that call
 * returns true, else 0.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.xml.page.XMLElement;

public class GDICommandHandler extends ButtonCommandHandlerBase {

    @Override
    protected int action(XMLElement button, String value) {
        return InternalCommand.setButtonRangeDragIncrement(button, value) ? 1 : 0;
    }
}
