/*
 * Answers a CE!BRD request: for each state that the base class selects, it sends a custom event
 * whose text is the state's border name and whose attribute value is that name's length.
 */
package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.net.nl.NLCustomEvents;
import com.weltero.tpcontrol.tp4.model.controls.StateModel;
import com.weltero.tpcontrol.tp4.model.info.Border;

/**
 *  CE!BRD -- Reports the border name of the requested button states.
 *  <p/>
 *  Returns EVENT CODE 1014
 */
public final class CEBRDCommandHandler extends CECommandHandler {

	@Override
	protected void sendParamFromState(StateModel stateModel, short addressCode, short addressPort) {

		Border brd = stateModel.getBorder();
		// A state with no border sends an empty name, so its attribute value is 0.
		String text = brd != null ? brd.name : "";

		stateNumber = (short)stateModel.getNumber();
		attributeValue = (short) text.length();

		netLinxManager.nlConnection.sendCustomEvent(NLCustomEvents.CUSTOM_EVENT_CODE_BRD, addressCode, addressPort, flag, stateNumber, attributeValue, startPosition, text);

	}
}
