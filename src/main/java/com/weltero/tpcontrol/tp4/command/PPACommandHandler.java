/*
 * Hides every popup on one page. parse takes the page name from the text after the first '-', and
 * execute posts the hide to the UI handler. When no name was given, execute uses the page the
 * paging manager reports as current. parse must run before execute, because execute only reads the
 * field that parse resets.
 */
package com.weltero.tpcontrol.tp4.command;

import android.text.TextUtils;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.controller.PageController;

//Page Popup Clear All Popups off a specific page or current page
public final class PPACommandHandler implements CommandHandler {
    private String pageName;

    public PPACommandHandler () {
        // default constructor.
    }

    @Override
    public void parse (final String command, short port, final Tp4Player tp4Player) {
        pageName = null;
        if (command != null) {
            // With no '-', indexOf gives -1, so index is 0 and the check fails. A trailing '-'
            // makes index equal the length, which also leaves pageName null.
            int index = command.indexOf('-') + 1;
            if (index > 0 && index < command.length()) {
                pageName = command.substring(index);
            }
        }
    }

    @Override
    public void execute (final Tp4Player tp4Player) {
        if (TextUtils.isEmpty(pageName)) {
            // The current page is read here on the calling thread, so the posted task hides popups
            // on the page that was current when execute ran.
            final PageController currentPage = tp4Player.pagingManager.getCurrentPage();
            tp4Player.uiHandler.post(new Runnable() {
                public void run () {
                    tp4Player.popupManager.hideAllPopupsOnPage(currentPage.model);
                }
            });
        }
        else {
            final String pageName = this.pageName;
            tp4Player.uiHandler.post(new Runnable() {
                public void run () {
                    tp4Player.popupManager.hideAllPopupsOnPage(pageName);
                }
            });
        }
    }
}
