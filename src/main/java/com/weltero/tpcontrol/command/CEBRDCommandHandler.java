/*
 * Reports each state's border name, taken from its border handler, in custom event 1014 with param
 * set to the name's length. A state without a border sends an empty name and length 0.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.border.Border;
import com.weltero.tpcontrol.xml.page.State;

public class CEBRDCommandHandler extends CEAbstractCommandHandler{

	@Override
	void sendParamFromState(State st) {
		Border border = st.getBorder();
		String text;
        if(border != null) {
            text = st.getBorder().getHandler().getBorderName();
        } else {
            text = "";
        }
		stateNumber = (short)st.getNumber();
		this.param = (short)text.length();
		sendCustomEvent((short)1014, addressCode, addressPort, flag, stateNumber, this.param, extra, text);
	}
	

}
