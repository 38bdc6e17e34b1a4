/*
 * Sets an icon slot on the addressed buttons, either on the button itself or on listed states. The
 * value is read as a number or, failing that, as the code point of its first character. execute
 * only runs for slots from 0 to 9900.
 */
package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.StateModel;
import com.weltero.tpcontrol.utils.Logger;

public final class ICOCommandHandler extends RangedStatedCommandHandler {
	private int iconIndex;

	@Override
	public void parse(String command, short port, Tp4Player tp4Player) {
		super.parse(command, port, tp4Player);
		value = value == null ? "" : value.trim();
		iconIndex = -1;
		try {
			iconIndex = Integer.parseInt(value);
		} catch (NumberFormatException ex) {
			Logger.v(ex.toString());
			if (value.length() > 0) {
				// A non-numeric value such as "A" gives slot 65; an empty value keeps -1, which
				// execute rejects.
				iconIndex = value.codePointAt(0);
			}
		}
	}

	@Override
	protected void performAction(BaseModel baseModel, Tp4Player tp4Player) {
        if (statesRange.contains((short)0)) {
            baseModel.setIconSlot(iconIndex);
        } else {
            for (int stateCode : statesRange) {
                StateModel stateModel = baseModel.getState(stateCode - 1);
                if (stateModel != null) {
                    stateModel.setIconSlot(iconIndex);
                }
            }
        }
	}

	@Override
	public void execute(Tp4Player tp4Player) {
		if (iconIndex >= 0 && iconIndex <= 9900) {
			super.execute(tp4Player);
		}
	}
}
