package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.List;

public class FONCommandHandler extends TextCommandHandlerBase {

    @Override
    protected boolean action(XMLElement element, List<Short> states, String value) {
        // Applies the FON value to the element for the given states.
        return InternalCommand.setXMLElementFontbyFON(element, states, value);
    }
}
