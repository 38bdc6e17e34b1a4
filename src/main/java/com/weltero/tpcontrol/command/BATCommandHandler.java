/*
 * Passes element, states and text to InternalCommand.appendXMLElementText and returns its boolean
 * result to TextCommandHandlerBase.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.List;

public class BATCommandHandler extends TextCommandHandlerBase {

    @Override
    protected boolean action( XMLElement element, List< Short > states, String text ) {
        return InternalCommand.appendXMLElementText( element, states, text );
    }
}
