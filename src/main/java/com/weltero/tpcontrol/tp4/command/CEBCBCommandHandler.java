package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.model.controls.StateModel;

/**
 * CE!BCB -- Reports the border color of the requested button states as "#RRGGBBAA".
 * <p/>
 * Returns EVENT CODE 1011 -- Border Color
 */
public final class CEBCBCommandHandler extends CECommandHandler {
	@Override
	protected void sendParamFromState(StateModel stateModel, short portCode, short portPort) {

		// The color goes as text, and the attribute value keeps its default 9.
		String text = getStringColor(stateModel.getBorderColor());

		stateNumber = (short)stateModel.getNumber();

		netLinxManager.nlConnection.sendCustomEvent((short)1011, portCode, portPort, flag, stateNumber, attributeValue, startPosition, text);
	}
}
