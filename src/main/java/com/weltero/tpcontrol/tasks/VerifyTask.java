/*
 * Sends a verification request on a background thread through the application request helper and
 * hands the VerifyResponse to each registered callback once it completes, unless the task was
 * cancelled. Null callbacks are ignored, and callbacks added after completion are never called.
 */
package com.weltero.tpcontrol.tasks;

import android.os.AsyncTask;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.web.VerifyResponse;

import java.util.HashSet;

public final class VerifyTask extends AsyncTask<Void, Void, VerifyResponse> {

    private final HashSet<Callback> callbacks;

    public void addCallback(Callback callback) {
        if (callback != null) {
            callbacks.add(callback);
        }
    }

    public interface Callback {
        void onResponse(VerifyResponse response);
    }

    public VerifyTask() {
        callbacks = new HashSet<Callback>();
    }

    @Override
    protected VerifyResponse doInBackground(Void... params) {
        return Application.getRequestHelper().sendVerify();
    }

    /**
     * Callbacks are not cleared, and the response is passed along as the helper returned it.
     */
    protected void onPostExecute(VerifyResponse response) {
        if (isCancelled()) {
            return;
        }

        for (Callback callback : callbacks) {
            callback.onResponse(response);
        }
    }
}
