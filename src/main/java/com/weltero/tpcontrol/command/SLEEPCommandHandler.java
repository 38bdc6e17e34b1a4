/*
 * Puts the panel to sleep. handleEvent sends the project's sleep string, if one is set, over the
 * NetLinx connection, then broadcasts a WAKE_SLEEP intent with wake set to false. parseEvent only
 * logs.
 */
package com.weltero.tpcontrol.command;

import android.content.Intent;
import android.util.Log;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.net.NetLinxNetworkManager;
import com.weltero.tpcontrol.xml.page.XMLElement;
import com.weltero.tpcontrol.xml.prj.Project;

public class SLEEPCommandHandler implements CommandHandler {
	private final String TAG = getClass().getSimpleName();

	@Override
	public void handleEvent(Event e, Object... args) {
		Log.i(TAG, "public void handleEvent()....");

		Intent intent = new Intent();
		intent.setAction("com.weltero.tpcontrol.action.WAKE_SLEEP");
		intent.putExtra("wake", false);

		// Requires a loaded project, since prj is used without a check.
		Project prj = AppContext.getInstance().getTp4Data().getProject();
		String sleepString = prj.getSleepString();
		if (sleepString != null) {
			byte[] pkg = NetLinxNetworkManager.getInstance().getPackageFactory().createString((short) 1,
					sleepString);
			NetLinxNetworkManager.getInstance().sendPackage(pkg);
		}

		// The broadcast goes out whether or not a sleep string was sent.
		AppContext.getInstance().getContext().sendBroadcast(intent);
	}

	@Override
	public void handleEvent(Event e, XMLElement xmlElement) {
	}

	@Override
	public void parseEvent(Event e, String cmd) {
		Log.i(TAG, "public void parseEvent()....");
	}

	@Override
	public Event createEvent(Object... args) {
		return null;
	}

}
