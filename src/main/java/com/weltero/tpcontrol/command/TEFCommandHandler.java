/*
 * Applies the parsed text as the text effect of the listed states; the base class parses the
 * command and notifies the listener when this returns true.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.List;

public class TEFCommandHandler extends TextCommandHandlerBase {
    protected boolean action(XMLElement xmlElement, List<Short> states, String text) {
        return InternalCommand.setXMLElementTextEffect(xmlElement, states, text);
    }
}
