package com.weltero.tpcontrol.command.abmfdatacommand;

import com.weltero.tpcontrol.command.InternalCommand;
import com.weltero.tpcontrol.event.EventListener;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.Map;

public class RDataCommandHandler implements ABMFHandler {

    @Override
    public int handle(XMLElement element, String params) {
        Map<String,Object> resultMap = InternalCommand.setButtonRectangle(element, params);
        int result = 0;
        // Both map entries must be present, since unboxing a null throws. RECTANGLE and
        // PARAM_RELATIVE are set independently.
        if ((Boolean)resultMap.get("result")) result |= EventListener.RECTANGLE;
        if ((Boolean)resultMap.get("relative")) result |= EventListener.PARAM_RELATIVE;
        return result;
    }
}
