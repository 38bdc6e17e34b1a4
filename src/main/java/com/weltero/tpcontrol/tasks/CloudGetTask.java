/*
 * Runs a cloud GET request for one TPCloud file on a background thread, tagged with the given
 * transaction id, then passes the response to each registered callback on the main thread unless
 * the task was cancelled.
 */
package com.weltero.tpcontrol.tasks;

import android.os.AsyncTask;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.preference.TPCloudXMLHandler;
import com.weltero.tpcontrol.web.CloudResponse;

import java.util.HashSet;

public final class CloudGetTask extends AsyncTask<Void, Void, CloudResponse> {

	/**
	 * Duplicate registrations of the same callback collapse into one, and the set gives no
	 * notification order.
	 */
	private final HashSet<Callback> callbacks = new HashSet<Callback>();

	private final String transactionId;

	private final TPCloudXMLHandler.TPCloudFile tpCloudFile;

	public CloudGetTask(String transactionId,
						TPCloudXMLHandler.TPCloudFile tpCloudFile) {
		this.transactionId = transactionId;
		this.tpCloudFile = tpCloudFile;
	}

	/**
	 * Null is ignored; callbacks must be added before the result arrives to be notified.
	 */
	public void addCallback(Callback callback) {
		if (callback != null) {
			callbacks.add(callback);
		}
	}

	@Override
	protected CloudResponse doInBackground(Void... params) {
		return Application.getRequestHelper().sendCloudGet(tpCloudFile, transactionId);
	}

	@Override
	protected void onPostExecute(CloudResponse result) {
		// Callbacks are skipped for a cancelled task, so listeners never see a late response.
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

		void onResponse(CloudResponse result);

	}

}
