/*
 * Reports each state's text effect color as "#RRGGBBAA" in custom event 1009 with param 9; one
 * specific color string is sent as all zeros.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.xml.page.State;

public class CETECCommandHandler extends CEAbstractCommandHandler{

	@Override
	void sendParamFromState(State st) {
		int textEffectColor = st.getTextEffectColor();

		String text = getStringColor(textEffectColor);
		if(text.equals("#63356300"))
			text = "#00000000";
		stateNumber = (short)st.getNumber();
		sendCustomEvent((short)1009, addressCode, addressPort, flag, stateNumber, this.param, extra, text);
	}
	

}
