/*
 * Shows or hides the targeted buttons from a numeric argument, acting only when it lies between 0
 * and 0xFFFF.
 */
package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.utils.Logger;

public final class SHOCommandHandler extends ButtonModelCommandHandler
{
	@Override
	public void parse(String command, short port, Tp4Player mPlayer)
	{
		super.parse(command, port, mPlayer);
		
		value = value == null ? "" :value.trim();
		if (value != null)
			try
			{
				// Integer.decode also accepts hex and octal forms, so "0x0" hides like "0"; an
				// unparseable value is logged and leaves the command with no effect.
				intValue = Integer.decode(value);
			} catch (NumberFormatException e)
			{
				intValue = null;
				Logger.w(e);
			}
	}

	@Override
	public void execute(Tp4Player mPlayer)
	{
		if ((intValue!= null) && (intValue >= 0) && (intValue <= 0xFFFF))
			super.execute(mPlayer);
	}

	private Integer intValue;
	
	@Override
	protected void performAction(ButtonModel button)
	{
		if (intValue != null)
			button.setHidden(intValue == 0);
	}
}
