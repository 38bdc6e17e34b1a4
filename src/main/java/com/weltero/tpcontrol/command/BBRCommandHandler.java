/*
 * Passes element, states and text to InternalCommand.setXMLElementBitmap with true as the last
 * argument, where BMPCommandHandler passes false.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.List;

public class BBRCommandHandler extends TextCommandHandlerBase {

    @Override
    protected boolean action( XMLElement element, List< Short > states, String text ) {
        return InternalCommand.setXMLElementBitmap( element, states, text, true );
    }
}
