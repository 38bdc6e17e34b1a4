/*
 * On each broadcast, checks which package owns the top task. When another app has been on top for
 * more than 5 seconds since the last relaunch, it pulls MainActivity back to the front and sets a
 * shared static flag. The next check that finds this app on top clears that flag and opens
 * ClearDisableActivity.
 */
package com.weltero.tpcontrol.receivers;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.weltero.tpcontrol.activities.MainActivity;
import com.weltero.tpcontrol.activities.lockout.ClearDisableActivity;

import java.util.List;

public class OnAlarmReceiver extends BroadcastReceiver {

	public static boolean checkAndroidPackage = false;

	/**
	 * Starts when the class loads, so no relaunch happens within 5000 ms of loading. For example,
	 * with a load at t=0, a foreign app seen at t=4000 is ignored, while one seen at t=6000
	 * triggers a relaunch.
	 */
	private static long startDate = System.currentTimeMillis();
	private Context contextt;

	@Override
	public void onReceive(Context context, Intent intent) {

		contextt = context;
		whatIsCurrentActivity();

	}

	@SuppressWarnings("deprecation")
	public String whatIsCurrentActivity() {
		String result = "no info";
		ActivityManager am = (ActivityManager)contextt.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);

		// An empty task list leaves "no info", which can never equal a package name, so it is
		// handled as another app being on top.
		if (taskInfo != null && !taskInfo.isEmpty()) {
			result = taskInfo.get(0).topActivity.getPackageName();
		}

		boolean isOwnPackage = result.equals(contextt.getPackageName());
		if (isOwnPackage && checkAndroidPackage) {
			checkAndroidPackage = false;
			Intent intentt = new Intent(contextt, ClearDisableActivity.class);
			intentt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			contextt.startActivity(new Intent(intentt));
		} else if (!isOwnPackage && ((System.currentTimeMillis() - startDate) > 5000)) {
			// another app is on top: bring the main activity back to front
			startDate = System.currentTimeMillis();
			checkAndroidPackage = true;

			MainActivity.showCLA = false;
			Intent i = new Intent(contextt, MainActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addCategory(Intent.CATEGORY_HOME);
			contextt.startActivity(i);
			MainActivity.showCLA = true;

		}
		return result;
	}

}
