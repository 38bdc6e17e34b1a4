/*
 * Ends the current intercom communication on execute; the command carries no parameters, so parse
 * does nothing.
 */
package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.utils.Logger;

public final class ICECommandHandler implements CommandHandler {

	@Override
	public void parse(String command, short port, Tp4Player tp4Player) {
	}

	@Override
	public void execute(Tp4Player tp4Player) {
		Logger.d("ICE command");
		tp4Player.intercomManager.endCommunication();
	}
}
