/*
 * Sets the position a popup's show effect uses. parse splits the text after five characters at ';'
 * into exactly two fields: the untrimmed popup name and an "x,y" pair read with Integer.decode.
 * execute passes both coordinates to setShowEffectPosition on the popup model found in
 * popupModelsMap.
 */
package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.PageModel;
import com.weltero.tpcontrol.utils.Logger;

//Page Show in Position
public final class PSPCommandHandler implements CommandHandler {

    private String popupName;
    private Integer x;
    private Integer y;

    public PSPCommandHandler () {
        // default constructor.
    }

    @Override
    public void parse (final String command, short port, final Tp4Player tp4Player) {
        popupName = null;
        x         = null;
        y         = null;
        String str = command.substring(5);
        if (str != null) {
            String[] result = str.split(";");
            // Any count of fields other than two leaves every field null.
            if (result.length > 0 && result.length == 2) {
                popupName = result[0];
                String[] pos = result[1].split(",");
                if (pos.length == 2) {
                    // Spaces make decode fail, so "10, 20" is rejected. If x decodes but y fails,
                    // x stays set and y stays null, and execute still skips because it needs both.
                    try {
                        x = Integer.decode(pos[0]);
                        y = Integer.decode(pos[1]);
                    }
                    catch (NumberFormatException e) {
                        Logger.v(e.toString());
                    }
                }
            }
        }
    }

    @Override
    public void execute (final Tp4Player tp4Player) {
        if (popupName != null && x != null && y != null) {
            PageModel pageModel = tp4Player.tp4Project.popupModelsMap.get(popupName);
            if (pageModel != null) {
                pageModel.setShowEffectPosition(x, y);
            }
        }
    }
}
