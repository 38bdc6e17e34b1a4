/*
 * Handles the boot-completed broadcast and, only when the boot-start preference is true (it
 * defaults to false), opens MainActivity as a home-category activity.
 */
package com.weltero.tpcontrol.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.activities.MainActivity;

public class BootStarter extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			Log.d("TPControl", "StartUPActivity loaded while device boot.");
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			boolean start = prefs.getBoolean(context.getResources().getString(R.string.key_bootstart), false);
			
			Log.d("TPControl", "BootStarter start = "+start);

			if (start) {
				Intent startUPActivityIntent = new Intent(context, MainActivity.class);
				startUPActivityIntent.addCategory(Intent.CATEGORY_HOME);
				// The context given to a receiver is not an activity, so FLAG_ACTIVITY_NEW_TASK is
				// required for startActivity to succeed.
				startUPActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(startUPActivityIntent);
			}
		}
	}

}
