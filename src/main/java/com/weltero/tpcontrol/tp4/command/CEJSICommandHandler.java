package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.net.nl.NLCustomEvents;
import com.weltero.tpcontrol.tp4.model.controls.StateModel;

/**
 * CE!JSI -- Reports the icon justification of the requested button states.
 * <p/>
 * Returns EVENT CODE 1006 -- Icon Justification
 */
public final class CEJSICommandHandler extends CECommandHandler {

	@Override
	protected void sendParamFromState(StateModel stateModel, short addressCode, short addressPort) {

		stateNumber = (short) stateModel.getNumber();
		// The enum's numeric value is sent. A null justification here would throw
		// NullPointerException.
		attributeValue = (short) stateModel.getIconJustification().value();

		netLinxManager.nlConnection.sendCustomEvent(NLCustomEvents.CUSTOM_EVENT_CODE_JSI, addressCode, addressPort, flag, stateNumber, attributeValue, startPosition, null);
	}
}
