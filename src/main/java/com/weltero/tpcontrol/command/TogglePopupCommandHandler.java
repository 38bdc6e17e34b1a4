/*
 * Toggles a popup through the page manager passed as the first argument. The page name comes from
 * the event's "pageName" param and the popup name from the event. Parsing and event creation do
 * nothing.
 */
package com.weltero.tpcontrol.command;

import android.util.Log;

import com.weltero.tpcontrol.activity.PageManager;
import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.xml.page.XMLElement;

public class TogglePopupCommandHandler implements CommandHandler {

    public void handleEvent(Event e, Object... args) {
        // A null or non-PageManager argument fails instanceof, so it is logged and the toggle is
        // skipped.
        if (!(args[0] instanceof PageManager)) {
            Log.i("TogglePopupCommandHandler", "public void handleEvent() Error no PageMananger" + args[0]);
            return;
        }

        PageManager pManager = (PageManager) args[0];
        String pageName = (String) e.getParams().get("pageName");
        String popupName = e.getPopup();

        pManager.togglePopup(pageName, popupName);
    }

    public void handleEvent(Event e, XMLElement xmlElement) {
        //nothing
    }

    public void parseEvent(Event e, String cmd) {
        //nothing
    }

    public Event createEvent(Object... args) {
        return null;
    }
}
