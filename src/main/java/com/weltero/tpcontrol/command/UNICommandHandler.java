/*
 * Writes the parsed text through InternalCommand's Unicode setter to the listed states, using the
 * optional-comma parsing of its base.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.List;

public class UNICommandHandler extends TextOptionalCommandHandlerBase {

    protected boolean action(XMLElement xmlElement, List<Short> states, String text) {
        return InternalCommand.setXMLElementUnicode(xmlElement, states, text);
    }

}
