/*
 * Reports each state's font index as the param of custom event 1007 with empty text; the index is
 * narrowed to short.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.xml.page.State;

public class CEFONCommandHandler extends CEAbstractCommandHandler{

	@Override
	void sendParamFromState(State st) {
		String text = new String();
		int fontIndex = st.getFontIndex();
		stateNumber = (short)st.getNumber();
		this.param = (short)fontIndex;
		sendCustomEvent((short)1007, addressCode, addressPort, flag, stateNumber, this.param, extra, text);
		
	}

}
