package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.List;

public class BIMCommandHandler extends TextCommandHandlerBase {

    @Override
    protected boolean action( XMLElement element, List< Short > states, String text ) {
        // The state list is not used; the input mask applies to the whole element.
        return InternalCommand.setButtonInputMask( element, text );
    }
}
