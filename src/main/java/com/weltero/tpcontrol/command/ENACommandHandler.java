/*
 * Hands the value to InternalCommand.setButtonEnabled and returns 1 when that call reports true,
 * else 0.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.xml.page.XMLElement;

public class ENACommandHandler extends ButtonCommandHandlerBase {

    @Override
    protected int action(XMLElement button, String value) {
        return InternalCommand.setButtonEnabled(button, value) ? 1 : 0;
    }
}
