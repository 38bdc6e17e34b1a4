package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.List;

public class ICOCommandHandler extends TextCommandHandlerBase {

    @Override
    protected boolean action(XMLElement element, List<Short> states, String value) {
        // Applies the ICO value to the element for the given states.
        return InternalCommand.setXMLElementIcon(element, states, value);
    }
}
