/*
 * Handles popup-to-group commands in two ways that share the parameters parseEvent stores.
 * parseEvent splits the text on semicolons into a popup name and an optional group name. The
 * Object... variant asks the PageManager in args[0] to show the popup depending on the group, and
 * the XMLElement variant assigns the popup page to that group.
 */
package com.weltero.tpcontrol.command;

import android.util.Log;

import com.weltero.tpcontrol.activity.PageManager;
import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.xml.TP4DataHelper;
import com.weltero.tpcontrol.xml.page.Page;
import com.weltero.tpcontrol.xml.page.XMLElement;

public class APGCommandHandler implements CommandHandler {
	private final String TAG = this.getClass().getSimpleName();
	private final String POPUP = "popup";
	/**
	 * The group name is stored under the key "reset", and both handlers read it back under that
	 * same key.
	 */
	private final String GROUP = "reset";

	@Override
	public Event createEvent(Object... args) {
		return null;
	}



	@Override
	public void handleEvent(Event e, Object... args)  {
		Log.i(TAG, "public void handleEvent() obj....");

		// get popup and group names, null if not given
		String popup = (String) e.getParams().get(POPUP);
		String group = (String) e.getParams().get(GROUP);
		PageManager pManager = (PageManager) args[0];
		pManager.showPopupIfGroupVisible(popup, group);
	}

	@Override
	public void handleEvent(Event e, XMLElement xmlElement) {
		Log.i(TAG, "public void handleEvent() xml....");
		// get popup and group names, null if not given
		String popup = (String) e.getParams().get(POPUP);
		String group = (String) e.getParams().get(GROUP);
		addPopupToGroup(popup, group);
	}

	@Override
	public void parseEvent(Event e, String cmd)  {
		Log.i(TAG, "public void parseEvent()....");
		Log.i(TAG, "cmd " + cmd );
		// "Menu;Lights" gives popup "Menu" and group "Lights". With any other number of parts,
		// only the popup is set.
		String[] result = cmd.split(";");
		if (result.length > 0) {
			e.getParams().put(POPUP, result[0]);
			if(result.length == 2) {
				e.getParams().put(GROUP, result[1]);
			}
		}
	}

	/**
	 * Returns true only when both names are present and a page with the popup name is found;
	 * otherwise no page changes.
	 */
	private boolean addPopupToGroup(String popup, String groupName) {

		if (popup != null && groupName != null) {
			Page popupPage = TP4DataHelper.getPageByName(popup);
			if(popupPage != null) {
				popupPage.setGroup(groupName);
				return true;
			}
		}
		return false;
	}

}
