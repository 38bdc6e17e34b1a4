/*
 * Wraps activity-level UI actions so callers can pass any Activity, including null. Revealing the
 * action bar works for any activity and hides the bar again after six seconds. Settings and
 * notification calls are forwarded only when the activity is a MainActivity and are silently
 * dropped otherwise.
 */
package com.weltero.tpcontrol.utils;

import android.app.ActionBar;
import android.app.Activity;
import android.view.View;

import com.weltero.tpcontrol.activities.MainActivity;

/**
 * Util class for actions with activity.
 *
 **/
public class ActivityUtils {

	public static void showActionBar(Activity activity) {
		if (activity != null) {
			final ActionBar actionBar = activity.getActionBar();

			// The timer is scheduled only when the bar is currently hidden, so a call while it is
			// already showing does not queue a second hide.
			if (actionBar != null && !actionBar.isShowing()) {
				actionBar.show();

				final View decorView = activity.getWindow().getDecorView();
				// After 6000 ms the decor view switches the system bars to low-profile mode and
				// the action bar is hidden, so one call shows the bar for about six seconds.
				decorView.postDelayed(new Runnable() {
					public void run() {
						decorView
								.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
						actionBar.hide();
					}
				}, 6000);
			}
		}
	}

	public static void showSettings(Activity activity) {
		if (activity != null && activity instanceof MainActivity)
			((MainActivity) activity).goToSettings();
	}

	public static void makeNotification(Activity activity, String message) {
		if (activity != null && activity instanceof MainActivity)
			((MainActivity) activity).makeNotification(message);
	}

	public static void makeNotification(Activity activity, String message,
			String sipAddress) {
		if (activity != null && activity instanceof MainActivity)
			((MainActivity) activity).makeNotification(message, sipAddress);
	}

	public static void makeCallNotification(Activity activity, String from) {
		if (activity != null && activity instanceof MainActivity)
			((MainActivity) activity).makeCallNotification(from);
	}
}
