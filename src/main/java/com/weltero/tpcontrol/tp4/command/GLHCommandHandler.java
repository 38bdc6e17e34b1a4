/*
 * Sets the upper bound of the addressed buttons' range from a decimal, hex or octal integer, and
 * skips the buttons when the value does not parse.
 */
package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.utils.Logger;

public final class GLHCommandHandler extends ButtonModelCommandHandler {
	private Integer rangeHigh;

	@Override
	public void parse(String command, short port, Tp4Player tp4Player) {
		super.parse(command, port, tp4Player);

		value = value == null ? "" : value.trim();
		if (value != null) {
			// Reset before parsing, so a value that Integer.decode rejects leaves rangeHigh null
			// and execute then skips every button.
			rangeHigh = null;
			try {
				rangeHigh = Integer.decode(value);
			} catch (NumberFormatException ex) {
				Logger.w(ex);
			}
		}
	}

	@Override
	protected void performAction(ButtonModel buttonModel) {
		buttonModel.setRangeHigh(rangeHigh);
	}

	@Override
	public void execute(Tp4Player tp4Player) {
		if (rangeHigh != null) {
			super.execute(tp4Player);
		}
	}
}
