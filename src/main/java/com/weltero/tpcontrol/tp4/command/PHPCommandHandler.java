/*
 * Sets the position used by a popup's hide effect. parse expects exactly "name;x,y" and decodes
 * both coordinates. execute applies them to the named popup only when the name and both numbers
 * are present.
 */
package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.PageModel;
import com.weltero.tpcontrol.utils.Logger;

public final class PHPCommandHandler implements CommandHandler
{
	private String popupName;
	private Integer x;
	private Integer y;

	@Override
	public void parse(String command, short port, Tp4Player tp4Player)
	{
		popupName = null;
		y = null;
		x = null;

		String commandParams = command.substring(5);

		if (commandParams != null)
		{
			String[] result = commandParams.split(";");

			if (result.length > 0)
			{
				// Exactly two ';' parts are accepted, so "pop;1,2;3" sets nothing.
				if (result.length == 2)
				{
					popupName = result[0];

					String[] coords = result[1].split(",");
					if (coords.length == 2)
					{
						// Both values are decoded in one try block, so if y fails, x stays set but
						// execute still skips the command. Spaces are not removed, so " 5" fails
						// to decode, while "0x10" gives 16.
						try
						{
							x = Integer.decode(coords[0]);
							y = Integer.decode(coords[1]);
						}
						catch (NumberFormatException ex)
						{
							Logger.v(ex.toString());
						}
					}
				}
			}
		}
	}

	@Override
	public void execute(Tp4Player tp4Player)
	{
		if(popupName != null && x != null && y != null)
		{
			PageModel pageModel = tp4Player.tp4Project.popupModelsMap.get(popupName);
			if(pageModel != null)
			{
				pageModel.setHideEffectPosition(x, y);
			}
		}
	}
}
