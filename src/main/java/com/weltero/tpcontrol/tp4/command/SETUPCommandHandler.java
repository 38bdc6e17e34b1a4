/*
 * Ignores the command text; when a player exists, execute has its popup manager show the protected
 * setup popup with a fixed code.
 */
package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;

public final class SETUPCommandHandler implements CommandHandler 
{
	@Override
	public void parse(String command, short port, Tp4Player mPlayer) 
	{
	}

	@Override
	public void execute(Tp4Player mPlayer)
	{
		if (mPlayer != null)
			mPlayer.popupManager.showPopupForProtectedSetup((short)0x49);
	}
}
