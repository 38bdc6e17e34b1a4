/*
 * Reports each requested state's fill color as a "#RRGGBBAA" string in custom event 1012, with
 * param at the default 9.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.xml.page.State;

public class CEBCFCommandHandler extends CEAbstractCommandHandler{

	@Override
	void sendParamFromState(State st) {
		int fillColor = st.getFillColor();

		String text = getStringColor(fillColor);
		stateNumber = (short)st.getNumber();
		sendCustomEvent((short)1012, addressCode, addressPort, flag, stateNumber, this.param, extra, text);
	}
	

}
