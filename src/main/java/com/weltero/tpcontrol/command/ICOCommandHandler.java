package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.List;

public class ICOCommandHandler extends TextCommandHandlerBase {

    @Override
    protected boolean action(XMLElement element, List<Short> addressList, String value) {
        // Applies the ICO value to the element for the given addresses.
        return InternalCommand.setXMLElementIcon(element, addressList, value);
    }
}
