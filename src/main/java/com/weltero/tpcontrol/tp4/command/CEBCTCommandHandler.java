package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.net.nl.NLCustomEvents;
import com.weltero.tpcontrol.tp4.model.controls.StateModel;

/**
 * CE!BCT -- Reports the text color of the requested button states as "#RRGGBBAA".
 * <p/>
 * Returns EVENT CODE 1013 -- Text Color
 */
public final class CEBCTCommandHandler extends CECommandHandler {
	@Override
	protected void sendParamFromState(StateModel stateModel, short addressCode, short addressPort) {

		// The color goes as text, and the attribute value keeps its default 9.
		String text = getStringColor(stateModel.getTextColor());

		stateNumber = (short)stateModel.getNumber();

		netLinxManager.nlConnection.sendCustomEvent(NLCustomEvents.CUSTOM_EVENT_CODE_BCT, addressCode, addressPort, flag, stateNumber, attributeValue, startPosition, text);
	}
}
