/*
 * Toggles a popup's visibility, optionally on a named page. parse splits the text after the first
 * '-' at the first ';' into a trimmed popup name and page name. execute posts togglePopup to the
 * UI handler when a popup name is present. Example: "-Info;Home" gives popup "Info" on page
 * "Home".
 */
package com.weltero.tpcontrol.tp4.command;

import android.text.TextUtils;

import com.weltero.tpcontrol.tp4.Tp4Player;

//Page Popup Group Show/Hide Popup on a current page
public final class PPGCommandHandler implements CommandHandler {
    private String pageName;
    private String popupName;

    public PPGCommandHandler () {
        // default constructor.
    }

    @Override
    public void parse (final String command, short port, final Tp4Player tp4Player) {
        pageName  = null;
        popupName = null;
        if (command != null) {
            int index = command.indexOf('-') + 1;
            if (index > 0 && index < command.length()) {
                String str      = command.substring(index);
                int    delimPos = str.indexOf(';');
                // Without a ';', the whole remainder is the popup name and pageName stays null,
                // which togglePopup receives as it is.
                if (delimPos > -1) {
                    popupName = str.substring(0, delimPos).trim();
                    index = delimPos + 1;
                    if (index < str.length()) {
                        pageName = str.substring(index).trim();
                    }
                }
                else
                    popupName = str.trim();
            }
        }
    }

    @Override
    public void execute (final Tp4Player tp4Player) {
        if (!TextUtils.isEmpty(popupName)) {
            // These snapshots keep the posted task independent of any later parse that resets the
            // fields.
            final String page  = pageName;
            final String popup = popupName;
            tp4Player.uiHandler.post(new Runnable() {
                public void run () {
                    tp4Player.popupManager.togglePopup(page, popup);
                }
            });
        }
    }
}
