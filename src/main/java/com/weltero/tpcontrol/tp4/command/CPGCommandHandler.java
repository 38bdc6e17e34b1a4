package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.PageModel;
import com.weltero.tpcontrol.tp4.model.utils.ModelsHelper;

/**
 * Removes the named group from every popup that belongs to it.
 */
public final class CPGCommandHandler implements CommandHandler {

	private String groupName;

	@Override
	public void parse(String command, short port, Tp4Player tp4Player) {
		// The group name is everything after the first five characters. A null or shorter command
		// throws.
		groupName = command.substring(5);
	}

	@Override
	public void execute(Tp4Player tp4Player) {
		if (groupName != null) {
			for (PageModel pageModel : tp4Player.tp4Project.popupModelsMap.values()) {
				if (ModelsHelper.areEqual(pageModel.getGroup(), groupName)) {
					// The popup stays, with no group.
					pageModel.setGroup(null);
				}
			}
		}
	}
}
