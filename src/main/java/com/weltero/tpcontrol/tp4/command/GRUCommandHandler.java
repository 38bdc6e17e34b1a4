/*
 * Sets the ramp-up time of the addressed buttons' range from an integer value, and skips them when
 * the value does not parse.
 */
package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.utils.Logger;

public final class GRUCommandHandler extends ButtonModelCommandHandler {
	private Integer rampUpTime;

	@Override
	public void parse(String command, short port, Tp4Player tp4Player) {
		super.parse(command, port, tp4Player);

		value = value == null ? "" : value.trim();
		if (value != null) {
			rampUpTime = null;
			try {
				rampUpTime = Integer.decode(value);
			} catch (NumberFormatException ex) {
				Logger.w(ex);
			}
		}
	}

	@Override
	protected void performAction(ButtonModel buttonModel) {
		// Scaled by 100 on the way in: "3" is stored as 300, and "0x0A" as 1000 because decode
		// reads hex.
		buttonModel.setRangeUpTime(rampUpTime * 100);
	}

	@Override
	public void execute(Tp4Player tp4Player) {
		if (rampUpTime != null) {
			super.execute(tp4Player);
		}
	}
}
