package com.weltero.tpcontrol.command.bmfdatacommand;

import com.weltero.tpcontrol.command.InternalCommand;
import com.weltero.tpcontrol.utils.ColorHelper;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.Collections;
import java.util.List;

/**
 * Sets the Border Color of button state 2 to the color given by
 * the first character code of the command.
 */
public class C3DataCommandHandler implements BMFHandler
{
    @Override
    public int handle(XMLElement xmlElement, List<Short> states, String cmd)
    {
        Integer color = ColorHelper.getColor(String.valueOf(cmd.charAt(0) & 0xFF));
        return InternalCommand.setXMLElementBorderColor(xmlElement, Collections.singletonList((short) 2), color) == true ? 1 : 0;
    }
}
