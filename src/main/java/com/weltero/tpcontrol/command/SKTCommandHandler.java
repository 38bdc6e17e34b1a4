/*
 * Starts or stops one shared SKTSocket thread from the port in the command; all the work happens
 * in parseEvent.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.socket.SKTSocket;
import com.weltero.tpcontrol.utils.Logger;
import com.weltero.tpcontrol.xml.page.XMLElement;

public class SKTCommandHandler extends AbstractCommandHandler {
	public static SKTSocket sktSocket = null;

	public SKTCommandHandler() {
	}

	@Override
	public Event createEvent(Object... args) {
		return null;
	}

	@Override
	public void handleEvent(Event e, Object... args) {

	}

	@Override
	public void handleEvent(Event e, XMLElement element) {

	}

	@Override
	public void parseEvent(Event e, String cmd) {
		int port = 0;
		try {
			port = Integer.valueOf(cmd);
		} catch (NumberFormatException nfe) {
			Logger.d(nfe.toString());
		}
		// Port 0, or text that does not parse, stops the running socket and waits for its thread
		// to end before clearing the field.
		if (port == 0 && sktSocket != null) {
			sktSocket.destroy();
			try {
				sktSocket.join();
			} catch (InterruptedException ie) {
				Logger.d(ie.toString());
			}

			sktSocket = null;
		} else if (sktSocket == null) {
			try {
				sktSocket = new SKTSocket(port);
				sktSocket.start();
			} catch (Exception ex) {
				Logger.d(ex.toString());
			}
		}
	}
}
