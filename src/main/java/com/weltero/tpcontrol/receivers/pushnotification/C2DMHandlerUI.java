/*
 * Forwards each received push message as a broadcast limited to this app's package. The broadcast
 * carries the original extras plus a receive time, for ExecutePushCommand to queue and show.
 */
package com.weltero.tpcontrol.receivers.pushnotification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.weltero.tpcontrol.utils.Logger;

/**
 * Handler of push-notification, which displays the dialog.
 */
public class C2DMHandlerUI extends C2DMReceiver {

	private static int notifMessageId = 0;

	@Override
	public void onError(Context context, String errorId) {
		Logger.w("Error:" + errorId);
	}

	@Override
	public void onRegistered(Context context, String registrationId) {}

	@Override
	public void onUnregistered(Context context) {}

	@Override
	public void onMessageReceived(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		Logger.i("onMessageReceived " + extras.keySet());
		// ExecutePushCommand compares this time stamp to skip queuing the same delivery twice.
		extras.putLong(ExecutePushCommand.COMMAND_TIME, System.currentTimeMillis());

		Intent mesIntent = new Intent(ExecutePushCommand.NAME);
		mesIntent.setPackage(context.getPackageName());
		mesIntent.putExtra(ExecutePushCommand.COMMAND_INFO, extras).putExtra("M", extras.getString("M"));

		context.sendBroadcast(mesIntent);

		// Stops the ordered push broadcast from reaching any further receivers once it has been
		// forwarded.
		abortBroadcast();
	}
}
