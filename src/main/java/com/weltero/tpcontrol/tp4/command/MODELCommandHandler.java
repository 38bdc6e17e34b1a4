/*
 * Answers a model query by sending the app's model-name string resource back over the NetLinx
 * connection. parse only records the port the query arrived on, and execute replies on that same
 * port.
 */
package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.tp4.Tp4Player;

public final class MODELCommandHandler implements CommandHandler
{
	private short port;

	@Override
	public void parse(String command, short port, Tp4Player tp4Player)
	{
		this.port = port;
	}

	@Override
	public void execute(Tp4Player tp4Player)
	{
		tp4Player.netLinxManager.nlConnection.sendCommand(port, Application.getContext().getString(R.string.model_name_response));
	}
}
