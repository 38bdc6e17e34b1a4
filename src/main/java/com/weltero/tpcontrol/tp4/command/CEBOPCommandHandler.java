package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.model.controls.StateModel;

/**
 *  CE!BOP -- Reports the opacity of the requested button states.
 *  <p/>
 *  Returns EVENT CODE 1015
 */
public final class CEBOPCommandHandler extends CECommandHandler {

	@Override
	protected void sendParamFromState(StateModel stateModel, short portCode, short portPort) {

		// Fields keep their values between calls, so every event value this handler sends is set
		// here.
		stateNumber = (short)stateModel.getNumber();
		attributeValue = (short) stateModel.getOpacityAsByte();
		startPosition = 0;

		// Event 1015 carries only numbers, so no text is sent.
		netLinxManager.nlConnection.sendCustomEvent((short)1015, portCode, portPort, flag, stateNumber, attributeValue, startPosition, null);

	}
}
