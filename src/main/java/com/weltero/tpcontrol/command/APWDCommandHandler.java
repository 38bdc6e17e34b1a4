/*
 * Stores a password sent as a command in the app's default shared preferences. The work happens in
 * parseEvent, which writes the command text under the key_password_1 resource key and turns null
 * into an empty string. Both handleEvent variants do nothing and createEvent returns null.
 */
package com.weltero.tpcontrol.command;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.xml.page.XMLElement;

public class APWDCommandHandler implements CommandHandler {
	private final String TAG = this.getClass().getSimpleName();

	@Override
	public Event createEvent(Object... args) {
		
		return null;
	}

	@Override
	public void handleEvent(Event e, Object... args)  {
	}
	
	@Override
	public void handleEvent(Event e, XMLElement xmlElement) {
	}
	
	@Override
	public void parseEvent(Event e, String cmd)  {
		Log.i(TAG, "public void parseEvent()....");

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());
		SharedPreferences.Editor editor = sharedPref.edit();
		Resources res = AppContext.getInstance().getContext().getResources();

		if (cmd == null) {
			editor.putString(res.getString(R.string.key_password_1), "");
		} else {
			editor.putString(res.getString(R.string.key_password_1), cmd);
		}
		// commit writes synchronously, so the value is saved before parsing returns.
		editor.commit();

	}
}
