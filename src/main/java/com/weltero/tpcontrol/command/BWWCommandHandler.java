package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.List;

/**
 * Sets text word wrap attribute for {@link com.weltero.tpcontrol.xml.page.XMLElement} objects.
 */
public class BWWCommandHandler extends TextCommandHandlerBase {

    @Override
    protected boolean action(XMLElement element, List<Short> states, String text) {
        return InternalCommand.setXMLElementWordWrap(element, states, text);
    }
}
