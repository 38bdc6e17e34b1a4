/*
 * Sends a confirm request on a background thread and passes the response to each registered
 * callback, unless the task was cancelled first.
 */
package com.weltero.tpcontrol.tasks;

import android.os.AsyncTask;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.web.ConfirmResponse;

import java.util.HashSet;

public final class ConfirmTask extends AsyncTask<Void, Void, ConfirmResponse> {

	private final HashSet<Callback> callbacks = new HashSet<Callback>();

	/**
	 * A set backs this, so a null is ignored and a repeated callback is notified only once.
	 */
	public void addCallback(Callback callback) {
		if (callback != null) {
			callbacks.add(callback);
		}
	}

	@Override
	protected ConfirmResponse doInBackground(Void... params) {
		return Application.getRequestHelper().sendConfirm();
	}

	@Override
	protected void onPostExecute(ConfirmResponse result) {
		if (!isCancelled()) {
			for (Callback callback : callbacks) {
				callback.onResponse(result);
			}
		}
	}

	public interface Callback {

		void onResponse(ConfirmResponse result);

	}

}
