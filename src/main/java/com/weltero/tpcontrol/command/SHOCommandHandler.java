/*
 * Sets a button's visibility through InternalCommand, returning 1 when that call reports true and
 * 0 otherwise.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.xml.page.XMLElement;

public class SHOCommandHandler extends ButtonCommandHandlerBase {

	@Override
	protected int action(XMLElement button, String params) {
		return InternalCommand.setButtonVisibility(button, params) ? 1 : 0;
	}

}
