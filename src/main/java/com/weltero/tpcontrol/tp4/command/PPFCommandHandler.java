/*
 * Hides one named popup, optionally on a named page. parse splits the text after the first '-' at
 * the first ';' into a trimmed popup name and page name. execute posts hidePopup to the UI handler
 * only when a popup name exists. Example: text ending "-Menu;Main" gives popupName "Menu" and
 * pageName "Main", while "-Menu" leaves pageName null.
 */
package com.weltero.tpcontrol.tp4.command;

import android.text.TextUtils;

import com.weltero.tpcontrol.tp4.Tp4Player;

//Page Popup Force Popup off a specific page
public final class PPFCommandHandler implements CommandHandler {
    private String pageName;
    private String popupName;

    public PPFCommandHandler () {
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
                if (delimPos > -1) {
                    popupName = str.substring(0, delimPos).trim();
                    index = delimPos + 1;
                    // A trailing ';' leaves index equal to the length of str, so pageName stays
                    // null instead of empty.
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
            // The fields are copied into finals so the task that runs later on the UI thread keeps
            // these values even if a later parse overwrites the fields.
            final String pageName = this.pageName;
            final String popupName = this.popupName;
            tp4Player.uiHandler.post(new Runnable() {
                public void run () {

                    tp4Player.popupManager.hidePopup(pageName, popupName);
                }
            });
        }
    }
}
