package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.net.nl.NLCustomEvents;
import com.weltero.tpcontrol.tp4.model.controls.StateModel;

/**
 *  CE!BMP -- Reports the bitmap name of the requested button states.
 *  <p/>
 *  Returns EVENT CODE 1002
 */
public final class CEBMPCommandHandler extends CECommandHandler {

	@Override
	protected void sendParamFromState(StateModel stateModel, short addressCode, short addressPort) {

		String text = stateModel.getBitmapName();
		// A state with no bitmap reports an empty name, which makes the attribute value 0.
		if (text == null) {
			text = "";
		}

		stateNumber = (short)stateModel.getNumber();
		// The attribute value is the name's length in characters, sent with the name as text.
		attributeValue = (short) text.length();

		netLinxManager.nlConnection.sendCustomEvent(NLCustomEvents.CUSTOM_EVENT_CODE_BMP, addressCode, addressPort, flag, stateNumber, attributeValue, startPosition, text);
	}
}
