/*
 * Sets the drag increment of the addressed buttons' range.
 */
package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.utils.Logger;

public final class GDICommandHandler extends ButtonModelCommandHandler {
	private Integer dragInc;

	@Override
	public void parse(String command, short port, Tp4Player tp4Player) {
		super.parse(command, port, tp4Player);
		try {
            // Integer.decode also accepts hex and octal forms, so "0x0A" gives 10; text it rejects
            // leaves dragInc null, and execute then changes nothing.
            dragInc = Integer.decode(value);
        } catch (NumberFormatException ex) {
            Logger.w(ex);
            dragInc = null;
        }
	}

	@Override
	protected void performAction(ButtonModel buttonModel) {
		buttonModel.setRangeDragIncrement(dragInc);
	}

	@Override
	public void execute(Tp4Player tp4Player) {
		if (dragInc != null) {
			super.execute(tp4Player);
		}
	}
}
