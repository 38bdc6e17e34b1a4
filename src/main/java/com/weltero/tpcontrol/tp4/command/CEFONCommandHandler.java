package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.net.nl.NLCustomEvents;
import com.weltero.tpcontrol.tp4.model.controls.StateModel;

/**
 * CE!FON -- Reports the font index of the requested button states.
 * <p/>
 * Returns EVENT CODE 1007 -- Font Properties
 */
public final class CEFONCommandHandler extends CECommandHandler {

	@Override
	protected void sendParamFromState(StateModel stateModel, short addressCode, short addressPort) {

		stateNumber = (short) stateModel.getNumber();
		// The font index is narrowed to short. Event 1007 carries only numbers, so the text is
		// null.
		attributeValue = (short) stateModel.getFontIndex();

		netLinxManager.nlConnection.sendCustomEvent(NLCustomEvents.CUSTOM_EVENT_CODE_FON, addressCode, addressPort, flag, stateNumber, attributeValue, startPosition, null);
	}

}
