/*
 * Passes element, states and text to InternalCommand.appendXMLElementUnicode; it differs from
 * BATCommandHandler only in that call.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.List;

public class BAUCommandHandler extends TextCommandHandlerBase {

    @Override
    protected boolean action( XMLElement element, List< Short > states, String text ) {
        return InternalCommand.appendXMLElementUnicode( element, states, text );
    }
}
