/*
 * Handles a command by asking the page manager, passed as the first handler argument, to show the
 * previous page. Parsing, XML handling and event creation do nothing here.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.activity.PageManager;
import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.regex.Pattern;

public class ShowPreviousPageCommandHandler implements CommandHandler {

    private static Pattern pattern = Pattern.compile("SHOW_PREVIOUS_PAGE");

    public ShowPreviousPageCommandHandler() {
    }

    @Override
    public void handleEvent(Event e, Object... args) {
        // args[0] must be a PageManager; any other type fails the cast, and nothing here catches
        // the exception.
        PageManager pManager = (PageManager) args[0];
        pManager.showPreviousPage();
    }

    @Override
    public void handleEvent(Event e, XMLElement xmlElement) {
    }

    @Override
    public void parseEvent(Event e, String cmd) {
        return;
    }

    @Override
    public Event createEvent(Object... args) {
        return null;
    }

}
