/*
 * Colors the text effect of the listed states of the addressed element, returning whether
 * InternalCommand applied the color so the base class can decide on notifying.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.List;

public class TECCommandHandler extends ButtonColoringCommandHandlerBase {
    protected boolean action(XMLElement xmlElement, List<Short> states, Integer color) {
        return InternalCommand.setXMLElementTextEffectColor(xmlElement, states, color);
    }
}
