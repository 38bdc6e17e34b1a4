/*
 * Reports each requested state's border color as a "#RRGGBBAA" string in custom event 1011, with
 * param left at the default 9.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.xml.page.State;

public class CEBCBCommandHandler extends CEAbstractCommandHandler{

	@Override
	void sendParamFromState(State st) {
		int borderColor = st.getBorderColor();

		String text = getStringColor(borderColor);
		stateNumber = (short)st.getNumber();
		sendCustomEvent((short)1011, addressCode, addressPort, flag, stateNumber, this.param, extra, text);
	}
	

}
