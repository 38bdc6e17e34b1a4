/*
 * Refreshes a named dynamic resource. parseEvent stores the whole command as the resource name,
 * and handleEvent looks it up through ResourceManager and asks DynamicImagesManager to refresh it.
 * Unknown names are ignored, and exceptions are printed and swallowed.
 */
package com.weltero.tpcontrol.command;

import android.util.Log;

import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.file.ResourceManager;
import com.weltero.tpcontrol.net.DynamicImagesManager;
import com.weltero.tpcontrol.xml.page.XMLElement;
import com.weltero.tpcontrol.xml.prj.Resource;

public class RFRCommandHandler implements CommandHandler {
	private final String TAG = getClass().getSimpleName();

	private String RESOURCE = "resourceName";

	@Override
	public void handleEvent(Event e, Object... args) {
		Log.i(TAG, "public void handleEvent()....");

		String resourceName = (String) e.getParams().get(RESOURCE);
		if (resourceName != null) {
			try {

				Resource resource =ResourceManager.getInstance().getResource(resourceName);
				if (resource != null) {

					DynamicImagesManager.getInstance().refreshResource(resource);
				} 
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void handleEvent(Event e, XMLElement xmlElement) {
	}

	@Override
	public void parseEvent(Event e, String cmd) {
		Log.i(TAG, "public void parseEvent()....");

		// Commands of zero or one character are not stored, so handleEvent finds no name and does
		// nothing.
		if ((cmd != null) && (cmd.length() > 1)) {
			e.getParams().put(RESOURCE, cmd);
		}
	}

	@Override
	public Event createEvent(Object... args) {
		return null;
	}
}
