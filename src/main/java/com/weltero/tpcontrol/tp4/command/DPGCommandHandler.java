/*
 * Reads a popup name and a group name, separated by a semicolon, from the text after the first
 * five characters. On execute it clears the group of the named popup if the project has that
 * popup.
 */
package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.PageModel;

public final class DPGCommandHandler implements CommandHandler {
	private String popupName;
	private String groupName;

	@Override
	public void parse(String command, short port, Tp4Player tp4Player) {
		popupName = null;
		groupName = null;

		String cmd = command.substring(5);
		if (cmd != null) {
			int ind = cmd.indexOf(';');
			if (ind > -1) {
				popupName = cmd.substring(0, ind).trim();
				ind++;
				// A semicolon at the very end, as in "Menu;", leaves groupName null, so execute
				// then does nothing.
				if (ind < cmd.length()) {
					groupName = cmd.substring(ind).trim();
				}
			}
		}
	}

	@Override
	public void execute(Tp4Player tp4Player) {
		if (popupName != null && groupName != null) {
			PageModel pageModel = tp4Player.tp4Project.popupModelsMap.get(
			  popupName);
			if (pageModel != null) {
				pageModel.setGroup(null);
			}
		}
	}
}
