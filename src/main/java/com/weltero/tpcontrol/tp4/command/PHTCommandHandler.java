/*
 * Sets a popup's hide time. parse expects exactly "name;time", and execute stores the time,
 * multiplied by 100, on the named popup.
 */
package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.PageModel;

public final class PHTCommandHandler implements CommandHandler
{
	private String popupName;
	private Integer hideTime;

	@Override
	public void parse(String command, short port, Tp4Player tp4Player)
	{
		popupName = null;
		hideTime = null;

		String commandParams = command.substring(5);

		if (commandParams != null)
		{
			String[] result = commandParams.split(";");

			// One or three parts are ignored, so both fields stay null.
			if (result.length == 2)
			{
				popupName = result[0];
				// decode accepts decimal, 0x hex and leading-0 octal. A non-numeric time leaves
				// hideTime null, so execute does nothing.
				try {
					hideTime = Integer.decode(result[1]);
				} catch (NumberFormatException e) {
					hideTime = null;
				}
			}
		}
	}

	@Override
	public void execute(Tp4Player tp4Player)
	{
		if(popupName != null && hideTime != null)
		{
			PageModel pageModel = tp4Player.tp4Project.popupModelsMap.get(popupName);
			if (pageModel != null)
			{
				// The stored value is the command's number times 100, so a time of 5 becomes 500.
				pageModel.setHideTime(hideTime * 100);
			}
		}
	}
}
