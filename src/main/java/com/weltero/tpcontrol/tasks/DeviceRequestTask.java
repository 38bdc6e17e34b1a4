/*
 * Sends a device request, with or without a PIN, on a background thread and passes the response to
 * each registered callback, unless the task was cancelled.
 */
package com.weltero.tpcontrol.tasks;

import android.os.AsyncTask;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.web.DeviceResponse;

import java.util.HashSet;

public final class DeviceRequestTask extends AsyncTask<Void, Void, DeviceResponse> {

	private final HashSet<Callback> callbacks = new HashSet<Callback>();

	private final String pin;

	/**
	 * Without a PIN, sendDeviceRequest receives null.
	 */
	public DeviceRequestTask() {
		this.pin = null;
	}

	public DeviceRequestTask(String pin) {
		this.pin = pin;
	}

	/**
	 * Null is ignored; duplicates collapse because callbacks live in a set.
	 */
	public void addCallback(Callback callback) {
		if (callback != null) {
			callbacks.add(callback);
		}
	}

	@Override
	protected DeviceResponse doInBackground(Void... params) {
		return Application.getRequestHelper().sendDeviceRequest(pin);
	}

	@Override
	protected void onPostExecute(DeviceResponse result) {
		if (!isCancelled()) {
			for (Callback callback : callbacks) {
				callback.onResponse(result);
			}
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	public interface Callback {

		void onResponse(DeviceResponse result);

	}
}
