/*
 * Switches to the page named in the command. parseEvent extracts the first run of name characters,
 * and handleEvent passes it to PageManager.showNextPage. If args[0] is not a PageManager, it only
 * logs.
 */
package com.weltero.tpcontrol.command;

import android.util.Log;

import com.weltero.tpcontrol.activity.PageManager;
import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShowPageCommandHandler extends AbstractCommandHandler {

	/**
	 * Letters, digits, dash, slash, underscore, brackets and space; "Main Page;x" yields "Main
	 * Page", stopping at the semicolon.
	 */
	private static Pattern pattern = Pattern
			.compile("([a-zA-Z0-9-/_\\[\\] ]+)");

	@Override
	public void handleEvent(Event e, Object... args) {
		// args must hold at least one element; a first argument that is not a PageManager is only
		// logged.
		if (!(args[0] instanceof PageManager)) {
			Log.i(ShowPageCommandHandler.class.getSimpleName(),
					"public void handleEvent() Error no PageMananger"
							+ args[0]);
		} else {
			PageManager pManager = (PageManager) args[0];
			String pageName = (String) e.getParams().get("pageName");
			pManager.showNextPage(pageName);
		}
	}

	@Override
	public void parseEvent(Event e, String cmd) {

		Matcher m = pattern.matcher(cmd);
		if (m.find() && (m.groupCount() >= 1)) {
			e.getParams().put("pageName", m.group(1));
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
