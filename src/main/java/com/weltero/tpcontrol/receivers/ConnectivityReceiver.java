package com.weltero.tpcontrol.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.weltero.tpcontrol.bus.ConnectivityEvent;
import com.weltero.tpcontrol.utils.Logger;

import de.greenrobot.event.EventBus;

/**
 * Class that receives changing in network the connectivity state.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		postConnectivityEvent(context);
	}

	/**
	 * Post event about network connectivity state.
	 * 
	 * @param context - context of the application.
	 */
	public static void postConnectivityEvent(Context context) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();

		ConnectivityEvent connectivityEvent = new ConnectivityEvent(ni != null && ni.isConnected());
		EventBus.getDefault().postSticky(connectivityEvent);

		Logger.d("Internet connection available: %s", connectivityEvent.isConnected);
	}
}
