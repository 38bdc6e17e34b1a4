/*
 * Calls goToMenu(false) on the current activity, cast to StartUPActivity, when the command
 * arrives; arguments are ignored.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.activity.StartUPActivity;
import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.utils.Logger;
import com.weltero.tpcontrol.xml.page.XMLElement;

public class SETUPCommandHandler extends AbstractCommandHandler {

	@Override
	public Event createEvent(Object... args) {
		return null;
	}

	@Override
	public void handleEvent(Event e, Object... params) {
		try {
			// If the current activity is null or not a StartUPActivity, the cast or the call
			// throws and the command is only logged.
			StartUPActivity startUPActivity = (StartUPActivity) AppContext.getInstance().getActivity();
			startUPActivity.goToMenu(false);
		} catch (Exception ex) {
			Logger.d(ex.toString());
		}
	}

	@Override
	public void handleEvent(Event e, XMLElement element) {

	}

	@Override
	public void parseEvent(Event e, String cmd) {
	}
}
