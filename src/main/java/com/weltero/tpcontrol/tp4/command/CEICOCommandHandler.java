package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.net.nl.NLCustomEvents;
import com.weltero.tpcontrol.tp4.model.controls.StateModel;

/**
 * CE!ICO -- Reports the icon slot number of the requested button states.
 * <p/>
 * Returns EVENT CODE 1003 -- Icon Slot Number
 */
public final class CEICOCommandHandler extends CECommandHandler {

	@Override
	protected void sendParamFromState(StateModel stateModel, short addressCode, short addressPort) {

		stateNumber = (short) stateModel.getNumber();
		// The icon slot is narrowed to short. Event 1003 carries only numbers, so the text is
		// null.
		attributeValue = (short) stateModel.getIconSlot();

		netLinxManager.nlConnection.sendCustomEvent(NLCustomEvents.CUSTOM_EVENT_CODE_ICO, addressCode, addressPort, flag, stateNumber, attributeValue, startPosition, null);

	}
}
