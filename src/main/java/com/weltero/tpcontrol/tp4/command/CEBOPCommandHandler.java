/*
 * Answers a CE!BOP request: for each state that the base class selects, it sends one custom event
 * carrying the state number and the state's opacity as the attribute value.
 */
package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.net.nl.NLCustomEvents;
import com.weltero.tpcontrol.tp4.model.controls.StateModel;

/**
 *  CE!BOP -- Reports the opacity of the requested button states.
 *  <p/>
 *  Returns EVENT CODE 1015
 */
public final class CEBOPCommandHandler extends CECommandHandler {

	@Override
	protected void sendParamFromState(StateModel stateModel, short addressCode, short addressPort) {

		stateNumber = (short)stateModel.getNumber();
		attributeValue = (short) stateModel.getOpacityAsByte();
		startPosition = 0;

		// The trailing null means no text goes with the event, and flag keeps the base class's
		// value of 0.
		netLinxManager.nlConnection.sendCustomEvent(NLCustomEvents.CUSTOM_EVENT_CODE_BOP, addressCode, addressPort, flag, stateNumber, attributeValue, startPosition, null);

	}
}
