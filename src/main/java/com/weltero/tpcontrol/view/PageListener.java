/*
 * Event listener tied to one PageLayout: each event with a command triggers postInvalidate, which
 * may be called from any thread, while null events or commands are only reported on standard
 * error.
 */
package com.weltero.tpcontrol.view;

import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.event.EventListener;

public class PageListener implements EventListener {

	private PageLayout element;

	public PageListener(PageLayout element) {
		this.element = element;
	}

	@Override
	public void onEvent(Event e, int flags) {
		if (e == null) {
			System.err.println("Event is null");
		} else if (e.getCommand() == null) {
			System.err.println("Command is null");
		} else {
			try {
				element.postInvalidate();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

}
