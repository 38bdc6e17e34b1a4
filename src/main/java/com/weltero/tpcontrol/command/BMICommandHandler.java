/*
 * Passes element, states and text to InternalCommand.setXMLElementMaskImage and returns its
 * boolean result to TextCommandHandlerBase.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.List;

public class BMICommandHandler extends TextCommandHandlerBase {

    @Override
    protected boolean action( XMLElement element, List< Short > states, String text ) {
        return InternalCommand.setXMLElementMaskImage( element, states, text );
    }
}
