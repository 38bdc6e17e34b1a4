package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.net.nl.NLCustomEvents;
import com.weltero.tpcontrol.tp4.model.controls.StateModel;

/**
 * CE!JSB -- Reports the bitmap justification of the requested button states.
 * <p/>
 * Returns EVENT CODE 1005 -- Bitmap Justification
 */
public final class CEJSBCommandHandler extends CECommandHandler {

	@Override
	protected void sendParamFromState(StateModel stateModel, short addressCode, short addressPort) {

		stateNumber = (short) stateModel.getNumber();
		// The enum's numeric value is sent. A null justification here would throw
		// NullPointerException.
		attributeValue = (short) stateModel.getBitmapJustification().value();

		netLinxManager.nlConnection.sendCustomEvent(NLCustomEvents.CUSTOM_EVENT_CODE_JSB, addressCode, addressPort, flag, stateNumber, attributeValue, startPosition, null);
	}
}
