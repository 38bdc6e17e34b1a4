/*
 * Clears a popup page's group when a command names that popup together with its current group.
 * parseEvent splits "popup;group" into event params. handleEvent looks the page up through
 * TP4DataHelper and sets its group to null only on an exact, case-sensitive match.
 */
package com.weltero.tpcontrol.command;

import android.util.Log;

import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.xml.TP4DataHelper;
import com.weltero.tpcontrol.xml.page.Page;
import com.weltero.tpcontrol.xml.page.XMLElement;

public class DPGCommandHandler implements CommandHandler {
    private final String TAG = getClass().getSimpleName();

    private String POPUP = "popup";
    private String GROUP = "reset";

    @Override
    public void handleEvent(Event e, Object... args) {
        Log.i(TAG, "public void handleEvent()....");
        final String popupName = (String) e.getParams().get(POPUP);
        final String groupName = (String) e.getParams().get(GROUP);
        if (popupName != null && groupName != null) {
            Page popup = TP4DataHelper.getPageByName(popupName);
            if (popup != null && groupName.equals(popup.getGroup())) {
                popup.setGroup(null);
            }
        }
    }

    @Override
    public void parseEvent(Event e, String cmd) {
        Log.i(TAG, "public void parseEvent()....");
        Log.i(TAG, "cmd " + cmd);
        // split drops trailing empty strings, so "Pop;" yields one part and stores no group.
        // "Pop;G;x" has three parts and also stores no group.
        String[] result = cmd.split(";");
        if (result.length > 0) {
            e.getParams().put(POPUP, result[0]);
            if (result.length == 2) {
                e.getParams().put(GROUP, result[1]);
            }
        }
    }

    @Override
    public Event createEvent(Object... args) {
        return null;
    }

    @Override
    public void handleEvent(Event e, XMLElement xmlElement) {

    }
}
