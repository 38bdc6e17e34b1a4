/*
 * Hands the element, states and Integer color supplied by ButtonColoringCommandHandlerBase to
 * InternalCommand.setXMLElementFillColor, returning its success flag.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.List;

public class BCFCommandHandler extends ButtonColoringCommandHandlerBase {

    @Override
    protected boolean action( final XMLElement element, List< Short > states, Integer color ) {
        return InternalCommand.setXMLElementFillColor( element, states, color );
    }
}
