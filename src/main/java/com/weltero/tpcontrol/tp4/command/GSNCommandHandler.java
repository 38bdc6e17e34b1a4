/*
 * Picks a cursor shape for joystick buttons or a slider shape for bargraph buttons by parsing the
 * trimmed command value.
 */
package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.enums.Cursor;
import com.weltero.tpcontrol.tp4.model.enums.Slider;

public final class GSNCommandHandler extends ButtonModelCommandHandler {

	@Override
	public void parse(String command, short port, Tp4Player tp4Player) {
		super.parse(command, port, tp4Player);

		value = value == null ? null : value.trim();
	}

	@Override
	protected void performAction(ButtonModel buttonModel) {
		// The same value goes to Cursor.parse or Slider.parse depending on button type; buttons of
		// any other type keep their current settings.
		switch (buttonModel.getButtonType()) {
		case JOYSTICK:
			buttonModel.setCursor(Cursor.parse(value));
			break;
		case BARGRAPH:
			buttonModel.setSlider(Slider.parse(value));
			break;
		default:
			break;
		}
	}
}
