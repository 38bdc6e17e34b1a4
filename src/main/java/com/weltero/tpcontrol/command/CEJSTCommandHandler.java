/*
 * Reports each state's text justification in custom event 1004 as its enum ordinal, so the param
 * follows the enum's constant order.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.xml.page.State;

public class CEJSTCommandHandler extends CEAbstractCommandHandler{

	@Override
	void sendParamFromState(State st) {
		String text = new String();
		int justification = st.getTextJustification().ordinal();
		stateNumber = (short)st.getNumber();
		this.param = (short)justification;
		sendCustomEvent((short)1004, addressCode, addressPort, flag, stateNumber, this.param, extra, text);
	}
	

}
