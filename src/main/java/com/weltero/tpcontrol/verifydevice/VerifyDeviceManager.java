/*
 * Keeps at most one VerifyDevice task running at a time, acting as its own completion listener to
 * clear the busy flag.
 */
package com.weltero.tpcontrol.verifydevice;

public class VerifyDeviceManager implements OnResultListener {
    private static boolean inProgress = false;

    private VerifyDeviceManager() {
    }

    public static VerifyDeviceManager getInstance() {
        return InstanceHolder.instance;
    }

    public void verifyDevice(Object... params) {
        // Calls made while a task is running are dropped, not queued.
        if (!inProgress) {
            inProgress = true;
            new VerifyDevice(InstanceHolder.instance).execute(params);
        }
    }

    @Override
    public void onResult() {
        inProgress = false;
    }

    private static final class InstanceHolder {
        private static final VerifyDeviceManager instance = new VerifyDeviceManager();
    }
}
