/*
 * Command handler that asks a PageManager, passed as the first parameter, to invalidate its
 * current page; its parsing, event-creation and XML hooks do nothing.
 */
package com.weltero.tpcontrol.command;

import android.util.Log;

import com.weltero.tpcontrol.activity.PageManager;
import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.xml.page.XMLElement;

public class InvalidateCurrentPage extends AbstractCommandHandler {

    @Override
    public void parseEvent(Event event, String command) {
    }

    @Override
    public void handleEvent(Event event, Object... parameters) {
        // A null or non-PageManager first argument is only logged, so no page is invalidated; an
        // empty parameters array throws here.
        if (!(parameters[0] instanceof PageManager)) {
            //@todo real exception treatment
            Log.i(InvalidateCurrentPage.class.getSimpleName(), "public void handleEvent() Error no PageMananger" + parameters[0]);
        } else {
            PageManager pageManager = (PageManager)parameters[0];
            pageManager.invalidateCurrentPage();
        }
    }

    @Override
    public Event createEvent(Object... parameters) {
        // This handler never builds an event, so callers receive null.
        return null;
    }

    @Override
    public void handleEvent(Event event, XMLElement xmlElement) {
    }


}
