/*
 * Ignores the command text; execute puts the player's energy manager to sleep.
 */
package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;

public final class SLEEPCommandHandler implements CommandHandler
{
	@Override
	public void parse(String command, short port, Tp4Player mPlayer) 
	{
	}

	@Override
	public void execute(Tp4Player mPlayer)
	{
		mPlayer.energyManager.sleep();
	}
}
