/*
 * Colours the cursor of joystick buttons or the slider of bargraph buttons, using a colour looked
 * up in the project's palette by the command value.
 */
package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.info.ColorPalette;

public final class GSCCommandHandler extends ButtonModelCommandHandler {
	private Integer color;

	@Override
	public void parse(String command, short port, Tp4Player tp4Player) {
		super.parse(command, port, tp4Player);

		value = value == null ? "" : value.trim();
		if (value != null) {
			ColorPalette colorPalette = tp4Player.tp4Project.colorPalette;
			// When the palette gives null for the value, execute skips every button.
			color = colorPalette.getColor(value);
		}
	}

	@Override
	protected void performAction(ButtonModel buttonModel) {
		// Buttons of other types are left unchanged.
		switch (buttonModel.getButtonType()) {
		case JOYSTICK:
			buttonModel.setCursorColor(color);
			break;
		case BARGRAPH:
			buttonModel.setSliderColor(color);
			break;
		default:
			break;
		}
	}

	@Override
	public void execute(Tp4Player tp4Player) {
		if (color != null) {
			super.execute(tp4Player);
		}
	}
}
