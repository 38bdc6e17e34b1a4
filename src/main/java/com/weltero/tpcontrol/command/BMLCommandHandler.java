/*
 * Passes only the element and text to InternalCommand.setButtonMaxTextLength; the states list is
 * not used by this command.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.List;

public class BMLCommandHandler extends TextCommandHandlerBase {

    @Override
    protected boolean action( XMLElement element, List< Short > states, String text ) {
        return InternalCommand.setButtonMaxTextLength( element, text );
    }
}
