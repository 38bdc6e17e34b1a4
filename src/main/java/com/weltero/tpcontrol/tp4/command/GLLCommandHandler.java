/*
 * Sets the lower bound of the addressed buttons' range from an integer, and skips them all when
 * the value does not parse.
 */
package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.utils.Logger;

public final class GLLCommandHandler extends ButtonModelCommandHandler {
    private Integer rangeLow;

    @Override
    public void parse(String command, short port, Tp4Player tp4Player) {
        super.parse(command, port, tp4Player);

        value = value == null ? "" : value.trim();
        if (value != null) {
	        rangeLow = null;
			try {
	            // Integer.decode takes hex such as "0x10" or "#10" and octal with a leading 0, so
	            // "010" gives 8, not 10.
	            rangeLow = Integer.decode(value);
			} catch (NumberFormatException ex) {
	            Logger.w(ex);
			}
        }
    }

    @Override
    public void execute(Tp4Player tp4Player) {
		if (rangeLow != null) {
            super.execute(tp4Player);
        }
    }

    @Override
    protected void performAction(ButtonModel buttonModel) {
        buttonModel.setRangeLow(rangeLow);
    }
}
