/*
 * Runs a device verification request off the UI thread and, when given parameters, drives a
 * TPCloud update from its result. The first parameter is a String that goes to the TPCloud parser,
 * and only when the service returns status 0. Progress and cancellation messages reach the
 * start-up activity's dialog through the shared handler, because doInBackground cannot touch
 * views. onPostExecute then notifies the listener, which lets a manager clear its busy flag.
 */
package com.weltero.tpcontrol.verifydevice;

import android.os.AsyncTask;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.activity.StartUPActivity;
import com.weltero.tpcontrol.net.Bar;
import com.weltero.tpcontrol.preference.TPCloudXMLParser;
import com.weltero.tpcontrol.web.ServiceHelper;
import com.weltero.tpcontrol.web.VerifyDeviceResponseType;

public class VerifyDevice extends AsyncTask<Object, Object, Object> {
    private static boolean hideUpdateCancelled = false;

    private OnResultListener mResultListener;

    /**
     * The listener may be null; onPostExecute then just finishes.
     */
    public VerifyDevice(OnResultListener listener) {
        mResultListener = listener;
    }

    @Override
    protected Object doInBackground(Object... params) {
        ServiceHelper service = ServiceHelper.getInstance();

        // With no parameters the task only verifies the device and shows no dialog.
        if (params.length > 0) {
            // Posted to the handler because this runs on a worker thread, so the dialog may appear
            // after the request below has already started.
            AppContext.getInstance().getHandler().post(new Runnable() {
                public void run() {
                    AppContext appContext = AppContext.getInstance();
                    if (appContext != null) {
                        StartUPActivity activity = (StartUPActivity)appContext.getActivity();
                        if (activity != null) {
                            activity.showDialogTPCloudInit(null, "TPCloud update is initiating...");
                        }
                    }
                }
            });
        }

        // All parameters are forwarded along with the device id and the udid, and the response is
        // used directly on this worker thread.
        VerifyDeviceResponseType res = service.sendVerifyDevice(Bar.getDeviceUid(),
                StartUPActivity.getUdid(Application.getContext()), params);
        int status = res.getStatus();
        if (params.length > 0) {
            if (status == 0) {
                try {
                    // Failures while applying the update are caught here, so the task still
                    // completes and the listener is still called.
                    TPCloudXMLParser.getInstance(true).tpcloudRun((String)params[0]);
                } catch (Exception ex) {}
            } else if (params.length != 2) {
                // A non-zero status reports cancellation, except when exactly two parameters were
                // passed; then nothing is shown.
                AppContext.getInstance().getHandler().post(new Runnable() {
                    public void run() {
                        AppContext appContext = AppContext.getInstance();
                        if (appContext != null) {
                            StartUPActivity activity = (StartUPActivity)appContext.getActivity();
                            if (activity != null) {
                                // A non-empty service error text is appended after a space, e.g.
                                // "Timeout" gives "TPCloud update has been cancelled. Timeout".
                                String status = "TPCloud update has been cancelled.";
                                if (res.getErrorMessage() != null && !res.getErrorMessage().isEmpty()) {
                                    status += String.format(" %s", res.getErrorMessage());
                                }
                                activity.showDialogTPCloudInit(null, status);
                            }
                        }
                    }
                });
            }
        }
        return null;
    }

    @Override
    protected void  onPostExecute(Object o) {
        super.onPostExecute(o);
        if (mResultListener != null) {
            mResultListener.onResult();
        }
    }

    public static void setHideUpdateCancelled(boolean val) {
        hideUpdateCancelled = val;

    }
}
