/*
 * Shows a named popup, optionally on a named page. parse splits the text after the first '-' at
 * the first ';' into a trimmed popup name and page name. execute posts showPopup to the UI handler
 * only when the popup name is non-empty. Example: "-Menu;Main" shows "Menu" on "Main", and "-Menu"
 * passes a null page.
 */
package com.weltero.tpcontrol.tp4.command;

import android.text.TextUtils;

import com.weltero.tpcontrol.tp4.Tp4Player;

//Page Popup Show
public final class PPNCommandHandler implements CommandHandler {
    private String pageName;
    private String popupName;

    public PPNCommandHandler () {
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
                    if (index < str.length()) {
                        // A trailing ';' leaves pageName null, so it behaves like no page at all.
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
            // Copying to finals fixes the values the later UI-thread task sees, whatever parse
            // does afterwards.
            final String pageName = this.pageName;
            final String popupName = this.popupName;
            tp4Player.uiHandler.post(new Runnable() {
                public void run () {
                    tp4Player.popupManager.showPopup(pageName, popupName);
                }
            });
        }
    }
}
