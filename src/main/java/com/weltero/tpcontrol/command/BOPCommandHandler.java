/*
 * Passes element, states and the unconverted text to InternalCommand.setXMLElementOpacity,
 * returning its success flag.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.List;

public class BOPCommandHandler extends TextCommandHandlerBase {

    @Override
    protected boolean action( XMLElement element, List< Short > states, String text ) {
        return InternalCommand.setXMLElementOpacity( element, states, text );
    }
}
