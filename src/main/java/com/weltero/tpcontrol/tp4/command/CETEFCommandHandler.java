package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.net.nl.NLCustomEvents;
import com.weltero.tpcontrol.tp4.model.controls.StateModel;
import com.weltero.tpcontrol.tp4.model.info.TextEffect;

/**
 * CE!TEF -- Reports the text effect name of the requested button states.
 * <p/>
 * Returns EVENT CODE 1008 -- Text Effect
 */
public final class CETEFCommandHandler extends CECommandHandler {

	@Override
	protected void sendParamFromState(StateModel stateModel, short addressCode, short addressPort) {

		TextEffect textEffect = stateModel.getTextEffect();
		// A state with no effect sends an empty name, and its length 0 becomes the attribute
		// value.
		String text = textEffect != null ? textEffect.name : "";

		stateNumber = (short) stateModel.getNumber();
		attributeValue = (short) text.length();

		netLinxManager.nlConnection.sendCustomEvent(NLCustomEvents.CUSTOM_EVENT_CODE_TEF, addressCode, addressPort, flag, stateNumber, attributeValue, startPosition,
					   text);
	}
}
