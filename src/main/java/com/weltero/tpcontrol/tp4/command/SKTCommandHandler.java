package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.utils.Logger;

//^SKT-[X]
//NetLinx command "Socket Port"
//This command allows the port to be changed to a desired value.
public final class SKTCommandHandler implements CommandHandler
{
	@Override
	public void parse(String command, short port, Tp4Player mPlayer) 
	{
		this.port = null;
		try
		{
			// Decodes everything after the five-character prefix, hex included. Anything else
			// leaves port null, so execute does nothing.
			this.port = Integer.decode(command.substring(5));
		} catch (NumberFormatException e)
		{
			Logger.d(e.toString());
		}
	}
	
	private Integer port;

	@Override
	public void execute(Tp4Player mPlayer)
	{
		if (port != null)
			mPlayer.touchProcessor.setSKTport(port);
	}
}
