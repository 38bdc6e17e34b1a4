/*
 * Passes element, states and text to InternalCommand.setXMLElementBitmap with false as the last
 * argument, where BBRCommandHandler passes true.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.List;

public class BMPCommandHandler extends TextCommandHandlerBase {

    @Override
    protected boolean action( XMLElement element, List< Short > states, String text ) {
        return InternalCommand.setXMLElementBitmap( element, states, text, false );
    }
}
