package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.List;

public class JSTCommandHandler extends JCommandHandlerBase {

    @Override
    protected boolean action(XMLElement element, List<Short> states, String value) {
        // Applies text alignment to the element for the given states.
        return InternalCommand.setXMLElementTextAlignment(element, states, value);
    }
}
