/*
 * Applies params to an element for the given states and returns result flags, or 0 for none.
 */
package com.weltero.tpcontrol.command.bmfdatacommand;

import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.List;

public interface BMFHandler {
    int handle(XMLElement element, List<Short> states, String params);
}
