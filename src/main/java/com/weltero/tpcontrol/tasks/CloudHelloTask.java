/*
 * Sends a cloud hello request with one string parameter on a background thread and passes the
 * response to each registered callback, unless the task was cancelled first.
 */
package com.weltero.tpcontrol.tasks;

import android.os.AsyncTask;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.web.CloudResponse;

import java.util.HashSet;

public final class CloudHelloTask extends AsyncTask<Void, Void, CloudResponse> {

    private final HashSet<Callback> callbacks = new HashSet<Callback>();

    /**
     * Handed unchanged to sendCloudHello; it is fixed at construction, so each distinct parameter
     * needs its own task.
     */
    private final String parameter;

    public CloudHelloTask(String parameter) {
        this.parameter = parameter;
    }

    /**
     * Null callbacks are dropped, and adding the same callback twice still yields one
     * notification.
     */
    public void addCallback(Callback callback) {
        if (callback != null) {
            callbacks.add(callback);
        }
    }

    @Override
    protected CloudResponse doInBackground(Void... params) {
        return Application.getRequestHelper().sendCloudHello(parameter);
    }

    @Override
    protected void onPostExecute(CloudResponse result) {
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
