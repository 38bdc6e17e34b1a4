/*
 * Writes the parsed text to the listed states of the addressed element; the comma before the text
 * is optional as TextOptionalCommandHandlerBase parses it.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.List;

public class TXTCommandHandler extends TextOptionalCommandHandlerBase {

    protected boolean action(XMLElement xmlElement, List<Short> states, String text) {
        return InternalCommand.setXMLElementText(xmlElement, states, text);
    }

}
