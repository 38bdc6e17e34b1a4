/*
 * Sets a popup's timeout and reschedules it. parse splits the text after five characters at ';'
 * into a trimmed popup name and an optional timeout read with Integer.decode. execute stores the
 * timeout on the popup model from popupModelsMap and asks the popup manager to schedule it, on the
 * caller's thread rather than through the UI handler.
 */
package com.weltero.tpcontrol.tp4.command;

import android.text.TextUtils;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.PageModel;
import com.weltero.tpcontrol.utils.Logger;

//Page Popup Timeout
public final class PPTCommandHandler implements CommandHandler {
    private String popupName;
    private int    timeout;

    public PPTCommandHandler () {
        // default constructor.
    }

    @Override
    public void parse (final String command, short port, final Tp4Player tp4Player) {
        timeout = 0;
        popupName = null;
        String[] result = command.substring(5).split(";");
        if (result.length > 0) {
            popupName = result[0].trim();
            // A missing, extra or undecodable timeout field keeps timeout at 0, and execute still
            // applies and schedules that 0.
            if (result.length == 2) {
                try {
                    timeout = Integer.decode(result[1].trim());
                }
                catch (NumberFormatException e) {
                    Logger.v(e.toString());
                }
            }
        }
    }

    @Override
    public void execute (final Tp4Player tp4Player) {
        if (!TextUtils.isEmpty(popupName)) {
            PageModel popup = tp4Player.tp4Project.popupModelsMap.get(popupName);
            if (popup != null) {
                popup.setTimeout(timeout);
                tp4Player.popupManager.scheduleTimeout(popup);
            }
        }
    }
}
