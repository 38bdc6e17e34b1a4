/*
 * Reports each state's overall opacity as the param of custom event 1015 with empty text; the
 * value is narrowed to short.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.xml.page.State;

public class CEBOPCommandHandler extends CEAbstractCommandHandler{

	@Override
	void sendParamFromState(State st) {
		String text = "";
		int opacity = st.getOverallOpacity();

		stateNumber = (short)st.getNumber();
		this.param = (short)opacity;
		sendCustomEvent((short)1015, addressCode, addressPort, flag, stateNumber, this.param, extra, text);
	}
	

}
