/*
 * Sets the page manager's flag off through setTpageON(false) in the applyAction hook of
 * PopupPageCommandHandlerBase. Event creation and XML handling do nothing.
 */
package com.weltero.tpcontrol.command;

import android.util.Log;

import com.weltero.tpcontrol.activity.PageManager;
import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.xml.page.XMLElement;

public class TPAGEOFFCommandHandler extends PopupPageCommandHandlerBase {

    private final String TAG = this.getClass().getSimpleName();

    @Override
    protected void applyAction(PageManager pManager, Event e) {
        Log.i(TAG, "public void applyAction()....");
        pManager.setTpageON(false);
    }

    @Override
    public Event createEvent(Object... args) {
        return null;
    }

    @Override
    public void handleEvent(Event e, XMLElement xmlElement) {
    }

}
