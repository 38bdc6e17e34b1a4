/*
 * Reports each state's icon slot as the param of custom event 1003 with empty text; the slot is
 * narrowed to short.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.xml.page.State;

public class CEICOCommandHandler extends CEAbstractCommandHandler{

	@Override
	void sendParamFromState(State st) {
		String text = new String();
		int iconSlot = st.getIconSlot();
		stateNumber = (short)st.getNumber();
		this.param = (short)iconSlot;
		sendCustomEvent((short)1003, addressCode, addressPort, flag, stateNumber, this.param, extra, text);
	}
	

}
