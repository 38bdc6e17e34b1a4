/*
 * Converts the text with Border.parse and passes the resulting Border, with element and states, to
 * InternalCommand.setXMLElementBorder, returning its success flag to
 * TextOptionalCommandHandlerBase.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.border.Border;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.List;

public class BRDCommandHandler extends TextOptionalCommandHandlerBase {

    @Override
    protected boolean action( XMLElement element, List< Short > states, String text ) {
        return InternalCommand.setXMLElementBorder( element, states, Border.parse(text) );
    }
}
