/*
 * Reports each state's text effect name in custom event 1008 with param set to the name's length.
 * A state without an effect sends an empty name and 0, so no null reaches sendCustomEvent.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.view.texteffect.TextEffect;
import com.weltero.tpcontrol.xml.page.State;

public class CETEFCommandHandler extends CEAbstractCommandHandler{

	@Override
	void sendParamFromState(State st) {
		TextEffect textEffect = st.getTextEffect();
		String text;
        if(textEffect != null){
            text = st.getTextEffect().getName();
        } else {
            text = "";
        }
		stateNumber = (short)st.getNumber();
		this.param = (short)text.length();
		sendCustomEvent((short)1008, addressCode, addressPort, flag, stateNumber, this.param, extra, text);
	}
	

}
