/*
 * Sets the element's icon from the parameter via InternalCommand with a list holding only 0, and
 * returns whether it was set; an exception is logged and gives false.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.utils.Logger;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.Arrays;

public class AICOCommandHandler extends ATextCommandHandlerBase {
	@Override
	protected boolean action(XMLElement element, String param) {
		boolean icoSet = false;
		try {
			icoSet = InternalCommand.setXMLElementIcon(element, Arrays.asList(new Short[] {0}), param);
		} catch (Exception e) {
			Logger.d(e.toString());
		}
		return icoSet;
	}
}
