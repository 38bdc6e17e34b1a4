/*
 * Plays a sound named by the text after the first '-'; sound is never reset, so a command with
 * nothing after '-' plays the previous one.
 */
package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;

public final class SOUCommandHandler implements CommandHandler
{
	private String sound;
	@Override
	public void parse(String command, short port, Tp4Player mPlayer)
	{
		if (command != null)
		{
			int i = command.indexOf('-') + 1;
			if ((i > 0) && (i < command.length()))
				sound = command.substring(i);
		}
	}

	@Override
	public void execute(Tp4Player mPlayer)
	{
		mPlayer.mPlayer.beepUser(sound, true);
	}
}
