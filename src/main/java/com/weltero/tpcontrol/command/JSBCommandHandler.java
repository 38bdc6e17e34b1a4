package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.List;

public class JSBCommandHandler extends JCommandHandlerBase {

    @Override
    protected boolean action(XMLElement element, List<Short> addressList, String value) {
        // Applies bitmap alignment to the element for the given addresses.
        return InternalCommand.setXMLElementBitmapAlignment(element, addressList, value);
    }
}
