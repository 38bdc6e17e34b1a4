package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.net.nl.NLCustomEvents;
import com.weltero.tpcontrol.tp4.model.controls.StateModel;

/**
 *  CE!BWW -- Reports the text word wrap mode of the requested button states.
 *  <p/>
 *  The attribute value is 1 if word wrap is enabled, 0 otherwise.
 *  <p/>
 *  Returns EVENT CODE 1010
 */
public final class CEBWWCommandHandler extends CECommandHandler {

	@Override
	protected void sendParamFromState(StateModel stateModel, short addressCode, short addressPort) {

		stateNumber = (short)stateModel.getNumber();
		// Only the flag is sent; event 1010 carries no text, so the text argument is null.
		attributeValue = (short) (stateModel.isTextWordWrapped() ? 1 : 0);
		startPosition = 0;

		netLinxManager.nlConnection.sendCustomEvent(NLCustomEvents.CUSTOM_EVENT_CODE_BWW, addressCode, addressPort, flag, stateNumber, attributeValue, startPosition, null);

	}
}
