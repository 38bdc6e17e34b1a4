/*
 * Stores a new value for one of four password slots in the app's default shared preferences, from
 * a command of the form level,value. All the work happens in parseEvent, while both handleEvent
 * methods do nothing. The level picks which string resource supplies the preference key, and the
 * value defaults to empty when absent.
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

public class PWDCommandHandler implements CommandHandler {
	private final String TAG = getClass().getSimpleName();

	@Override
	public Event createEvent(Object... args) {
		return null;
	}

	@Override
	public void handleEvent(Event e, Object... args) {
	}

	@Override
	public void handleEvent(Event e, XMLElement xmlElement) {
	}

	@Override
	public void parseEvent(Event e, String cmd) {
		// Preferences and resources come from the application context held by AppContext, which
		// must be available before a command arrives.
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(AppContext.getInstance()
						.getContext());
		SharedPreferences.Editor editor = preferences.edit();
		Resources resources = AppContext.getInstance().getContext()
				.getResources();

		if (cmd == null) {
		} else {
			String[] params = cmd.split(",");
			try {
				// Integer.decode also accepts forms such as 0x2; a non-number is caught below
				// before commit, so nothing is written.
				int passwordLevel = Integer.decode(params[0]);
				// A command with only a level, such as "3", writes an empty string into that slot.
				String newValue = "";
				if (params.length > 1)
					newValue = params[1];
				switch (passwordLevel) {
				case 1:
					editor.putString(resources
							.getString(R.string.key_password_1), newValue);
					break;
				case 2:
					editor.putString(resources
							.getString(R.string.key_password_2), newValue);
					break;
				case 3:
					editor.putString(resources
							.getString(R.string.key_password_3), newValue);
					break;
				case 4:
					editor.putString(resources
							.getString(R.string.key_password_4), newValue);
					break;
				// Levels outside 1 to 4 put nothing into the editor, though commit still runs.
				default:
					break;
				}
				editor.commit();
			} catch (NumberFormatException ex) {
				Log.i(TAG, "Wrong password level");
			}
		}
	}
}
