/*
 * Handles sound commands by passing the element, the state numbers and the text to
 * InternalCommand.setXMLElementSound, which reports whether anything changed.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.List;

/**
 * Manipulates sound of {@link XMLElement} objects.
 */
public class BSOCommandHandler extends TextOptionalCommandHandlerBase {

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean action(XMLElement element, List<Short> states, String text) {

        return InternalCommand.setXMLElementSound(element, states, text);
    }
}
