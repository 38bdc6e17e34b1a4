/*
 * Turns a raw command string into an Event. The first Command whose text prefixes the upper-cased
 * string wins, and that command's handler parses the rest. Returns null for null input or when no
 * command matches.
 */
package com.weltero.tpcontrol.event;

import com.weltero.tpcontrol.command.Command;

/**
 * 事件工厂
 * 
 */
public class EventFactory {
	/**
	 * 产生事件
	 * 
	 * @param cmd
	 *            命令字符串
	 * @return 事件
	 */
	public static Event createEvent(String cmd) {
		Event event = null;
		String commandValue = null;
		Command command = null;
		if (cmd != null) {
			cmd = cmd.replaceAll("\n", "\\|");
			String CMD = cmd.toUpperCase();
			for (Command c : Command.values()) {
				if (CMD.startsWith(c.getCmd())) {
					// The remainder is cut from the original string, so parameters keep their
					// case.
					commandValue = cmd.substring(c.getCmd().length());
					command = c;
					break;
				}
			}
			if (command != null) {
				event = new Event();
				event.setCommand(command);
				if (commandValue != null) {
					event.getCommand().getHandler().parseEvent(event, commandValue);
				} else {
					event.getCommand().getHandler().parseEvent(event, "");
				}
			}
		}
		return event;
	}
}
