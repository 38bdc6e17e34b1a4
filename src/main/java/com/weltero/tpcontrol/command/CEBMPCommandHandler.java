/*
 * Reports each state's bitmap name in custom event 1002 with param set to the name's length; a
 * missing name sends "" and 0.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.xml.page.State;

public class CEBMPCommandHandler extends CEAbstractCommandHandler{

	@Override
	void sendParamFromState(State st) {
		String text = st.getBitmapName();
		if (text == null)
			text = "";
		stateNumber = (short)st.getNumber();
		param = (short)text.length();
		sendCustomEvent((short)1002, addressCode, addressPort, flag, stateNumber, param, extra, text);
	}
	

}
