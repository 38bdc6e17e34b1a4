/*
 * Sets the button's rectangle from the parameter text and turns the returned map into a set of
 * flag bits, ignoring the states.
 */
package com.weltero.tpcontrol.command.bmfdatacommand;

import com.weltero.tpcontrol.command.InternalCommand;
import com.weltero.tpcontrol.event.EventListener;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.List;
import java.util.Map;

public class RDataCommandHandler implements BMFHandler {
    @Override
    public int handle(XMLElement element, List<Short> states, String params) {
        Map<String, Object> resultMap = InternalCommand.setButtonRectangle(element, params);

        // Both "result" and "relative" must be present as Booleans, or the cast and unboxing fail.
        // For example, a success with a relative rectangle yields RECTANGLE | PARAM_RELATIVE.
        return (((Boolean) resultMap.get("result")) ? EventListener.RECTANGLE : 0)
                | (((Boolean) resultMap.get("relative")) ? EventListener.PARAM_RELATIVE : 0);
    }
}
