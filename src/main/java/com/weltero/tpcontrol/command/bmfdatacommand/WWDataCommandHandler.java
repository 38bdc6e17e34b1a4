/*
 * Runs a BMF word-wrap entry by passing the element, states and encoded text to
 * InternalCommand.setXMLElementWordWrap, and returns 1 when that call returns true and 0
 * otherwise.
 */
package com.weltero.tpcontrol.command.bmfdatacommand;

import com.weltero.tpcontrol.command.InternalCommand;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.List;

public class WWDataCommandHandler implements BMFHandler {
    @Override
    public int handle(XMLElement element, List<Short> states, String encodedText) {
        return InternalCommand.setXMLElementWordWrap(element, states, encodedText)?1:0;
    }
}
