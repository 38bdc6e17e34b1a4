/*
 * Sets range inversion on the addressed buttons from a code of 0 to 3.
 */
package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.utils.Logger;

public final class GIVCommandHandler extends ButtonModelCommandHandler {
	private Integer invertValue;

	@Override
	public void parse(String command, short port, Tp4Player tp4Player) {
		super.parse(command, port, tp4Player);
		try {
            invertValue = Integer.decode(value);
        } catch (NumberFormatException ex) {
            Logger.w(ex);
			invertValue = null;
        }
	}

	@Override
	protected void performAction(ButtonModel buttonModel) {
		// Codes 0 and 1 set the main range inversion and codes 2 and 3 the auxiliary one; an odd
		// code means inverted, so 3 turns the auxiliary inversion on.
		switch (invertValue) {
		case 0:
		case 1:
			buttonModel.setRangeInvert(invertValue % 2 != 0);
			break;
		case 2:
		case 3:
			buttonModel.setRangeAuxInvert(invertValue % 2 != 0);
			break;
		default:
			break;
		}
	}

	@Override
	public void execute(Tp4Player tp4Player) {
		// The range check also keeps the switch in performAction from unboxing a null invertValue.
		if (invertValue != null && invertValue >= 0 && invertValue <= 3) {
			super.execute(tp4Player);
		}
	}
}
