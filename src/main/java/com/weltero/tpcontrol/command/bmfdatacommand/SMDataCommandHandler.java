/*
 * Submits the element's text area and returns 1 on success, otherwise 0. Both the parameter text
 * and the states are ignored.
 */
package com.weltero.tpcontrol.command.bmfdatacommand;

import com.weltero.tpcontrol.command.InternalCommand;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.List;

public class SMDataCommandHandler implements BMFHandler {
    @Override
    public int handle(XMLElement element, List<Short> states, String params) {
        return InternalCommand.submitTextArea(element) ? 1 : 0;
    }
}
