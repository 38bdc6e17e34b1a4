/*
 * Sets the element's text alignment via InternalCommand with a list holding only 0, and returns
 * whether it was set.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.utils.Logger;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.Arrays;

public class AJUSCommandHandler extends ATextCommandHandlerBase {
	@Override
	protected boolean action(XMLElement element, String param) {
		boolean justifySet = false;
		try {
			byte[] buffer;
			String justificationString = param;
			try {
				buffer = param.getBytes();
				// The first byte of the parameter is passed as a decimal string, so "A" becomes
				// "65"; an empty parameter throws here and the raw text is used instead.
				justificationString = String.valueOf(buffer[0]);
			} catch (Exception e) {
				Logger.d(e.toString());
			}
			justifySet = InternalCommand.setXMLElementTextAlignment(element, Arrays.asList(new Short[] {0}), justificationString);
		} catch (Exception e) {
			Logger.d(e.toString());
		}
		return justifySet;
	}
}
