/*
 * Reports each state's word wrap setting in custom event 1010, with param 1 when enabled and 0
 * when disabled, and empty text.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.xml.page.State;

public class CEBWWCommandHandler extends CEAbstractCommandHandler{

	@Override
	void sendParamFromState(State st) {
		String text = new String();
		boolean wordWrap = st.isTextWordWrap();
		stateNumber = (short)st.getNumber();
		param = (short)(wordWrap?1:0);
		sendCustomEvent((short)1010, addressCode, addressPort, flag, stateNumber, this.param, extra, text);
	}


}
