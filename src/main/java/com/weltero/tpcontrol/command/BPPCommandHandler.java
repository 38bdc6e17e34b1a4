/*
 * Calls InternalCommand.setPasswordProtection and turns its boolean into 1 on success or 0
 * otherwise for ButtonCommandHandlerBase.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.xml.page.XMLElement;

public class BPPCommandHandler extends ButtonCommandHandlerBase {

    @Override
    protected int action( XMLElement button, String params ) {
        return InternalCommand.setPasswordProtection( button, params ) ? 1 : 0;
    }
}
