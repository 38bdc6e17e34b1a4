package com.weltero.tpcontrol.command.bmfdatacommand;

import com.weltero.tpcontrol.command.InternalCommand;
import com.weltero.tpcontrol.utils.Logger;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.List;

/**
 * Sets the Text Justification mode for the given button states.
 * The value is either a number or, if not numeric, the code of its first character.
 */
public class JDataCommandHandler implements BMFHandler
{
    @Override
    public int handle(XMLElement xmlElement, List<Short> states, String cmd)
    {
        if (cmd.isEmpty()) {
            return 0;
        }
        String justificationString = null;
        try {
            Integer.parseInt(cmd);
            justificationString = cmd;
        }catch (NumberFormatException e){
            justificationString = String.valueOf(cmd.getBytes()[0]);
        }catch (Exception e){
            Logger.d(e.toString());
        }
        return InternalCommand.setXMLElementTextAlignment(xmlElement, states, justificationString) == true ? 1 : 0;
    }
}
