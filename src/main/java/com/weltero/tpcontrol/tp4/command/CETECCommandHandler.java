package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.net.nl.NLCustomEvents;
import com.weltero.tpcontrol.tp4.model.controls.StateModel;

/**
 * CE!TEC -- Reports the text effect color of the requested button states as "#RRGGBBAA".
 * <p/>
 * Returns EVENT CODE 1009 -- Text Effect Color
 */
public final class CETECCommandHandler extends CECommandHandler {
	@Override
	protected void sendParamFromState(StateModel stateModel, short addressCode, short addressPort) {

		int color = stateModel.getTextEffectColor();
		// The color goes as text; for example, 0x80FF0000 is sent as "#FF000080".
		String text = getStringColor(color);
		if (text.equals(G3_TransparentColor)) {
			text = G4_TransparentColor;
		}

		stateNumber = (short)stateModel.getNumber();

		netLinxManager.nlConnection.sendCustomEvent(NLCustomEvents.CUSTOM_EVENT_CODE_TEC, addressCode, addressPort, flag, stateNumber, attributeValue, startPosition, text);
	}
}
