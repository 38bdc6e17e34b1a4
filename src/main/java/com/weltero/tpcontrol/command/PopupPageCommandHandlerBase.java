/*
 * Base for commands that act on a popup, optionally tied to a page. parseEvent reads the popup
 * name and an optional page name from the command. handleEvent passes the event, with the
 * PageManager from args[0], to the subclass's applyAction.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.activity.PageManager;
import com.weltero.tpcontrol.event.Event;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class PopupPageCommandHandlerBase extends AbstractCommandHandler {
    /**
     * Group 1 is the popup name and group 2 an optional page name after a semicolon, null when
     * absent: "Menu;Main" gives Menu and Main, "Menu" gives Menu and null.
     */
    private static Pattern pattern = Pattern.compile("([a-zA-Z0-9-/_\\[\\] ]+);?([a-zA-Z0-9-/_\\[\\] ]+)?");

    protected static final String PARAM_PAGE_NAME = "pageName";

	@Override
	public void handleEvent(Event e, Object... args) {
		// args[0] must be a PageManager, or the cast throws.
		PageManager pManager = (PageManager) args[0];
		this.applyAction(pManager, e);
	}
	
	protected abstract void applyAction(PageManager pManager, Event e);

	@Override
	public void parseEvent(Event e, String cmd) {
		Matcher m = pattern.matcher(cmd);
        if (m.find() && m.groupCount() >= 2) {
                e.setPopup(m.group(1));
                e.getParams().put(PARAM_PAGE_NAME,m.group(2));
        }
	}
}
