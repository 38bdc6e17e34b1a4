/*
 * Sets a popup's reset-position flag. parse splits the text after the five-character prefix at ';'
 * into a popup name and a number. execute looks up the popup by name and sets the flag.
 */
package com.weltero.tpcontrol.tp4.command;

import android.text.TextUtils;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.PageModel;
import com.weltero.tpcontrol.utils.Logger;

public final class PDRCommandHandler implements CommandHandler
{
	private String popupName;
	private Integer resetPos;

	@Override
	public void parse(String command, short port, Tp4Player tp4Player)
	{
		popupName = null;
		resetPos = null;

		String commandParams = command.substring(5);

		if (commandParams != null)
		{
			String[] result = commandParams.split(";");

			if (result.length > 0)
			{
				popupName = result[0].trim();
				if (result.length > 1)
				{
					try
					{
						// decode accepts forms such as "1" or "0x1". A bad number is logged and
						// leaves resetPos null, so execute then does nothing.
						resetPos = Integer.decode(result[1].trim());
					}
					catch (NumberFormatException e)
					{
						Logger.w(e);
					}
				}
			}
		}
	}

	@Override
	public void execute(Tp4Player tp4Player)
	{
		// Both a number and a non-empty name are required; an unknown popup name is silently
		// skipped.
		if(resetPos != null && !TextUtils.isEmpty(popupName))
		{
			PageModel pageModel = tp4Player.tp4Project.popupModelsMap.get(popupName);
			if (pageModel != null)
			{
				// Only the value 1 sets the flag; 0, 2 or any other number clears it.
				pageModel.setResetPos(resetPos == 1);
			}
		}
	}
}
