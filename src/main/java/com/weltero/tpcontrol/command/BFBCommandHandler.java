package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.xml.page.XMLElement;

public class BFBCommandHandler extends ButtonCommandHandlerBase {

    @Override
    protected int action( XMLElement button, String params ) {
        // Reports 8 when feedback was set, and 0 otherwise.
        return InternalCommand.setButtonFeedback( button, params ) ? 8 : 0;
    }
}
