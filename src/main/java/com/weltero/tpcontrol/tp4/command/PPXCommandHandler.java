/*
 * Hides all popups on all pages. parse ignores its input, so any command text leads to the same
 * result: execute posts hideAllPopups to the UI handler.
 */
package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;

//Page Popup Exit Clear ALL Popups on ALL Pages
public final class PPXCommandHandler implements CommandHandler {
    public PPXCommandHandler () {
        // default constructor.
    }

    @Override
    public void parse (final String command, short port, final Tp4Player tp4Player) {
    }

    @Override
    public void execute (final Tp4Player tp4Player) {
        tp4Player.uiHandler.post(new Runnable() {
            public void run () {
                tp4Player.popupManager.hideAllPopups();
            }
        });
    }
}
