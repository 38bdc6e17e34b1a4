package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.model.controls.StateModel;

/**
 * CE!JSI -- Reports the icon justification of the requested button states.
 * <p/>
 * Returns EVENT CODE 1006 -- Icon Justification
 */
public final class CEJSICommandHandler extends CECommandHandler {

	@Override
	protected void sendParamFromState(StateModel stateModel, short portCode, short portPort) {

		stateNumber = (short) stateModel.getNumber();
		// The enum's numeric value is sent. A null justification here would throw
		// NullPointerException.
		attributeValue = (short) stateModel.getIconJustification().value();

		netLinxManager.nlConnection.sendCustomEvent((short) 1006, portCode, portPort, flag, stateNumber, attributeValue, startPosition, null);
	}
}
