/*
 * Hides a named popup on every page of the project. parse keeps all text after the first '-',
 * untrimmed, as the popup name. execute posts one task that calls hidePopup for each key of
 * pageModelsMap.
 */
package com.weltero.tpcontrol.tp4.command;

import android.text.TextUtils;

import com.weltero.tpcontrol.tp4.Tp4Player;

//Page Popup Kill Close Popup on ALL pages regardless of show state
public final class PPKCommandHandler implements CommandHandler {
    private String popupName;

    public PPKCommandHandler () {
        // default constructor.
    }

    @Override
    public void parse (final String command, short port, final Tp4Player tp4Player) {
        popupName = null;
        // There is no null check here, so command must be non-null or indexOf throws.
        int index = command.indexOf('-') + 1;
        if (index > 0 && index < command.length()) {
            popupName = command.substring(index);
        }
    }

    @Override
    public void execute (final Tp4Player tp4Player) {
        if (!TextUtils.isEmpty(popupName)) {
            final String name = popupName;
            tp4Player.uiHandler.post(new Runnable() {
                public void run () {
                    // The loop runs inside the posted task, so pageModelsMap is walked on the UI
                    // thread.
                    for (String pageName : tp4Player.tp4Project.pageModelsMap.keySet()) {
                        tp4Player.popupManager.hidePopup(pageName, name);
                    }
                }
            });
        }
    }
}
