package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.net.nl.NLCustomEvents;
import com.weltero.tpcontrol.tp4.model.controls.StateModel;

/**
 * CE!JST -- Reports the text justification of the requested button states.
 * <p/>
 * Returns EVENT CODE 1004 -- Text Justification
 */
public final class CEJSTCommandHandler extends CECommandHandler {

	@Override
	protected void sendParamFromState(StateModel stateModel, short addressCode, short addressPort) {

		// The enum's numeric value is sent. A null justification here would throw
		// NullPointerException.
		int value = stateModel.getTextJustification().value();

		stateNumber = (short) stateModel.getNumber();
		attributeValue = (short) value;

		netLinxManager.nlConnection.sendCustomEvent(NLCustomEvents.CUSTOM_EVENT_CODE_JST, addressCode, addressPort, flag, stateNumber, attributeValue, startPosition, null);
	}
}
