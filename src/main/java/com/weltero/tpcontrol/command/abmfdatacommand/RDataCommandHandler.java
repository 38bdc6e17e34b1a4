package com.weltero.tpcontrol.command.abmfdatacommand;

import com.weltero.tpcontrol.command.InternalCommand;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.Map;

public class RDataCommandHandler implements ABMFHandler {

    @Override
    public int handle(XMLElement element, String params) {
        Map<String,Object> resultMap = InternalCommand.setButtonRectangle(element, params);
        int result = 0;
        // Both map entries must be present, since unboxing a null throws. 0x40 and 0x10000 are set
        // independently.
        if ((Boolean)resultMap.get("result")) result |= 0x40;
        if ((Boolean)resultMap.get("relative")) result |= 0x10000;
        return result;
    }
}
