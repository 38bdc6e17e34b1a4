package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.List;

public class JSICommandHandler extends JCommandHandlerBase {

    @Override
    protected boolean action(XMLElement element, List<Short> states, String value) {
        // Applies icon alignment to the element for the given states.
        return InternalCommand.setXMLElementIconAlignment(element, states, value);
    }
}
