/*
 * Enables or disables the addressed buttons from a numeric value, where any non-zero number
 * enables them.
 */
package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;

public final class ENACommandHandler extends ButtonModelCommandHandler {
	private boolean isEnabled;

	@Override
	public void parse(String command, short port, Tp4Player tp4Player) {
		super.parse(command, port, tp4Player);
		isEnabled = false;
		if (value != null) {
			// Strips leading zeros and spaces and trailing spaces, so "001 " becomes "1"; "0"
			// becomes empty, fails to parse and leaves num at 0, which disables the buttons.
			value = value.replaceAll("^[0 ]+| +$", "");
			int num = 0;
			try {
				num = Integer.parseInt(value);
			} catch (NumberFormatException ignored) {
			}
			isEnabled = num != 0;
		}
    }

	@Override
	protected void performAction(ButtonModel buttonModel) {
		buttonModel.setDisabled(!isEnabled);
	}
}
