/*
 * Answers the command by sending "^MODEL-" followed by the MODEL constant to the event's address
 * and port through the NetLinx network manager; arguments are ignored.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.net.NetLinxNetworkManager;
import com.weltero.tpcontrol.utils.Logger;
import com.weltero.tpcontrol.xml.page.XMLElement;

public class MODELCommandHandler extends AbstractCommandHandler {

	public static final String MODEL = "Androidi";

	@Override
	public Event createEvent(Object... args) {
		return null;
	}

	@Override
	public void handleEvent(Event e, Object... param) {
		try {
			// Any failure in building or sending the package is only logged.
			byte[] pkg = NetLinxNetworkManager.getInstance().getPackageFactory()
					.createCommand(e.getAddressPort(), "^MODEL-" + MODEL);
			NetLinxNetworkManager.getInstance().sendPackage(pkg);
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
