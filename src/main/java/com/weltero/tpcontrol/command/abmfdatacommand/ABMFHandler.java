package com.weltero.tpcontrol.command.abmfdatacommand;

import com.weltero.tpcontrol.xml.page.XMLElement;

/**
 * ABMFDataCommand creates each handler through its no-argument constructor.
 */
public interface ABMFHandler {

    /**
     * Executes the command handler
     *
     * @param element the button element
     * @param params  the command parameters
     * @return an int bitmask describing what the handler changed, or 0 when nothing changed
     */
    int handle(XMLElement element, String params);

}
