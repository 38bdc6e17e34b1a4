package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.PageModel;

/**
 * @APG -- Adds the named popup to a popup group: "@APG-popup;group", the reverse of @DPG. Both
 * names must be given.
 */
public final class APGCommandHandler implements CommandHandler {
    private String popupName;
    private String groupName;

    @Override
    public void parse(String command, short port, Tp4Player tp4Player) {
        popupName = null;
        groupName = null;
        if (command != null) {
            int index = command.indexOf('-') + 1;
            if (index > 0 && index < command.length()) {
                // "Menu;G1" gives popup "Menu" and group "G1". A third part leaves no group.
                String[] result = command.substring(index).split(";");
                if (result.length > 0) {
                    popupName = result[0].trim();
                    if (result.length == 2) {
                        groupName = result[1].trim();
                    }
                }
            }
        }
    }

    @Override
    public void execute(Tp4Player tp4Player) {
        if (popupName != null && groupName != null) {
            PageModel pageModel = tp4Player.tp4Project.popupModelsMap.get(popupName);
            if (pageModel != null) {
                pageModel.setGroup(groupName);
            }
        }
    }
}
