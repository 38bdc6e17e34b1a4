/*
 * Sets the refresh interval of a named resource from a command of the form name,rate. parseEvent
 * splits the command at the first comma. handleEvent decodes the rate and stores it on the
 * resource found through ResourceManager, then tells DynamicImagesManager of the change.
 */
package com.weltero.tpcontrol.command;

import android.util.Log;

import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.file.ResourceManager;
import com.weltero.tpcontrol.net.DynamicImagesManager;
import com.weltero.tpcontrol.xml.page.XMLElement;
import com.weltero.tpcontrol.xml.prj.Resource;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RSRCommandHandler implements CommandHandler {
	private final String TAG = getClass().getSimpleName();

	private static Pattern pattern = Pattern
			.compile("(.*?)\\s*,\\s*(.*)");

	private String RESOURCE = "resourceName";
	/**
	 * Key for the rate text; it must match between parseEvent and handleEvent.
	 */
	private String REFRESH_RATE = "url";

	@Override
	public void handleEvent(Event e, Object... args) {
		Log.i(TAG, "public void handleEvent()....");

		String resourceName = (String) e.getParams().get(RESOURCE);
		String resreshString = (String) e.getParams().get(REFRESH_RATE);
		try {
			// Integer.decode accepts hex, so "0x3C" gives 60; a missing or non-numeric rate throws
			// and is caught and printed below.
			int refresh = Integer.decode(resreshString);
			// Zero or negative rates are ignored, leaving the old refresh in place.
			if (resourceName != null && refresh>0) {
				Resource resource = ResourceManager.getInstance().getResource(resourceName);
				if (resource != null) {
					resource.setRefresh(refresh);
					DynamicImagesManager.getInstance().changeResourceRefresh(resource);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void handleEvent(Event e, XMLElement xmlElement) {
	}

	@Override
	public void parseEvent(Event e, String cmd) {
		Log.i(TAG, "public void parseEvent()....");

		Matcher m = pattern.matcher(cmd);
		if (m.find() && (m.groupCount() == 2)) {
			e.getParams().put(RESOURCE, m.group(1));
			e.getParams().put(REFRESH_RATE, m.group(2));
		}
	}

	@Override
	public Event createEvent(Object... args) {
		return null;
	}

}
