/*
 * Switches the visible page. parse takes everything after the first '-' as the page name. execute
 * then, on the UI handler, shows that page, or goes back to the previous page when no name was
 * given.
 */
package com.weltero.tpcontrol.tp4.command;

import android.text.TextUtils;

import com.weltero.tpcontrol.tp4.Tp4Player;

public final class PAGECommandHandler implements CommandHandler
{
	private String pageName;

	@Override
	public void parse(String command, short port, Tp4Player tp4Player)
	{
		pageName = null;

		if (command != null)
		{
			// indexOf gives -1 when there is no dash, which becomes 0 and fails the check. A dash
			// as the last character gives index == length and is also rejected. For "PAGE-Main"
			// the dash is at 4, so the name starts at 5 and is "Main".
			int index = command.indexOf('-');
			index++;
			if (index > 0 && index < command.length())
			{
				pageName = command.substring(index);
			}
		}
	}

	@Override
	public void execute(final Tp4Player tp4Player)
	{
		// The name is copied into a local so the posted runnable keeps this command's name even if
		// a later parse changes the field before the runnable runs.
		final String pageName = this.pageName;
		tp4Player.uiHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (TextUtils.isEmpty(pageName))
				{
					tp4Player.pagingManager.showPreviousPage();
				}
				else
				{
					tp4Player.pagingManager.showPage(pageName);
				}
			}
		});
	}
}
