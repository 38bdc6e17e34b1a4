/*
 * Sets an element's border from the first character of the command text, using the shared
 * parse-and-notify flow in ATextCommandHandlerBase.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.border.Border;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.Arrays;

public class ABORCommandHandler extends ATextCommandHandlerBase {

	@Override
	protected boolean action(XMLElement xmlElement, String text) {
		boolean result = false;
		try {

			int brd = Integer.decode(String.valueOf(text.codePointAt(0)));
			result = InternalCommand.setXMLElementBorder(xmlElement, Arrays.asList(new Short((short) 0)), Border.parseBorder(brd));

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}
	
}
