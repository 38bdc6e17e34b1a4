/*
 * Reports each requested state's text color as a "#RRGGBBAA" string in custom event 1013, with
 * param at the default 9.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.xml.page.State;

public class CEBCTCommandHandler extends CEAbstractCommandHandler{

	@Override
	void sendParamFromState(State st) {
		int textColor = st.getTextColor();

		String text = getStringColor(textColor);
		stateNumber = (short)st.getNumber();
		sendCustomEvent((short)1013, addressCode, addressPort, flag, stateNumber, this.param, extra, text);
	}
	

}
