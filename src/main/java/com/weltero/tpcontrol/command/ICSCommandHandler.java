/*
 * Records the intercom's next mode from a command that carries an address, TX and RX numbers, and
 * an optional mode number. parseEvent strips spaces and stores the fields only when at least three
 * are present. handleEvent parses the numbers, checks them with IntercomMode.isCorrectData and
 * passes them to setNextIntercomMode. Nothing here applies the stored settings.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.intercom.Intercom;
import com.weltero.tpcontrol.intercom.IntercomMode;
import com.weltero.tpcontrol.utils.Logger;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.Map;

public class ICSCommandHandler extends AbstractCommandHandler {
	// Cross refs
	private static final String ICS_IP = "IP";
	private static final String ICS_TX = "TX";
	private static final String ICS_RX = "RX";
	private static final String ICS_MODE = "MODE";

	// ICS Command has IP, TX, RX and MODE input parameters
	public ICSCommandHandler() {
	}

	@Override
	public Event createEvent(Object... args) {
		return null;
	}

	@Override
	public void handleEvent(Event e, Object... args) {
		Logger.v("ICSCommandHandler:handleEvent");
		if (e != null && e.getParams() != null) {
			Map<String, Object> params = e.getParams();
			Object object = params.get(ICS_IP);
			// Each number starts at 0 and keeps it when its text does not parse, so bad TX or RX
			// text still reaches the isCorrectData check as 0.
			int tx = 0;
			int rx = 0;
			int mode = 0;
			String sIpAddress;
			// IP, TX and RX must be present as strings. A three-field command stores no MODE, which
			// then stays 0.
			if (object instanceof String) {
				sIpAddress = object.toString();
				object = params.get(ICS_TX);
				if (object instanceof String) {
					try {
						tx = Integer.parseInt(object.toString());
					} catch (NumberFormatException nfe) {
						Logger.w(nfe.toString());
					}
					object = params.get(ICS_RX);
					if (object instanceof String) {
						try {
							rx = Integer.parseInt(object.toString());
						} catch (NumberFormatException nfe) {
							Logger.w(nfe.toString());
						}
						// Got the mode?
						object = params.get(ICS_MODE);
						if (object instanceof String) {
							try {
								mode = Integer.parseInt(object.toString());
							} catch (NumberFormatException nfe) {
								Logger.w(nfe.toString());
							}
						}
						// Do we have the correct data?
						if (IntercomMode.isCorrectData(sIpAddress, tx, rx)) {
							// Yes: Set intercom mode
							Intercom intercom = Intercom.getInstance(true);
							if (intercom != null) {
								intercom.setNextIntercomMode(sIpAddress, tx, rx, mode);
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void handleEvent(Event e, XMLElement element) {
	}

	@Override
	public void parseEvent(Event e, String cmd) {
		// IP, TX, RX and MODE
		if (cmd != null) {
			String[] param;
			cmd = cmd.replaceAll(" ", "");
			param = cmd.split(",");
			// Fewer than three fields store nothing, so handleEvent ignores the command. For
			// example, "host, 5000, 5002" stores IP "host", TX "5000" and RX "5002" with no MODE,
			// and a fifth field is ignored.
			if (param.length >= 3) {
				e.getParams().put(ICS_IP, param[0]);
				e.getParams().put(ICS_TX, param[1]);
				e.getParams().put(ICS_RX, param[2]);
				if (param.length > 3) {
					e.getParams().put(ICS_MODE, param[3]);
				}
			}
		}
	}
}
