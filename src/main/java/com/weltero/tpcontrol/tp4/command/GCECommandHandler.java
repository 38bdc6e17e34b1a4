/*
 * Turns touch tracing on when the text after the first five characters is "ON" in any case or "1",
 * and off for anything else, including empty text.
 */
package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;

public final class GCECommandHandler implements CommandHandler {
	private String value;

	@Override
	public void parse(String command, short port, Tp4Player tp4Player) {
		value = command.substring(5);
	}

	@Override
	public void execute(Tp4Player tp4Player) {
		value = (value == null) ? "" : value.trim();
		boolean enabled = value.equalsIgnoreCase("ON") || value.equals("1");
		tp4Player.touchProcessor.setTraceEnabled(enabled);
	}
}
