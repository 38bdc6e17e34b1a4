/*
 * Sends a registration request with the given token and email on a background thread through the
 * application request helper, then passes the RegisterResponse to every registered callback unless
 * the task was cancelled. Null callbacks are ignored, and the HashSet keeps equal callbacks only
 * once.
 */
package com.weltero.tpcontrol.tasks;

import android.os.AsyncTask;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.web.RegisterResponse;

import java.util.HashSet;

public final class RegisterTask extends AsyncTask<Void, Void, RegisterResponse> {

    private final HashSet<Callback> callbacks;
    private final String token;
    private final String email;

    public interface Callback {
        void onResponse(RegisterResponse response);
    }

    public RegisterTask(String token, String email) {
        callbacks = new HashSet<Callback>();
        this.token = token;
        this.email = email;
    }

    public void addCallback(Callback callback) {
        if (callback != null) {
            callbacks.add(callback);
        }
    }

    @Override
    protected RegisterResponse doInBackground(Void... params) {
        return Application.getRequestHelper().sendRegister(token, email);
    }

    /**
     * Callbacks are never cleared, and the response is handed over as the helper returned it, with
     * no checks on its content.
     */
    protected void onPostExecute(RegisterResponse response) {
        if (isCancelled()) {
            return;
        }

        for (Callback callback : callbacks) {
            callback.onResponse(response);
        }
    }
}
