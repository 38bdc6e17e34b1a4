/*
 * Periodic Wi-Fi scan trigger: each run asks the application's WifiManager to start a scan, if one
 * is available, and reposts itself.
 */
package com.weltero.tpcontrol.tp4.action;

import android.net.wifi.WifiManager;
import android.os.Handler;

import com.weltero.tpcontrol.Application;

public final class UpdateWiFiInfoAction implements Runnable {
    /**
     * Repost interval in milliseconds, so 10 000 ms gives one scan request every 10 seconds.
     */
    private static final long PERIOD = 10_000;
    private final Handler handler;

    public UpdateWiFiInfoAction() {
        // The handler is fetched once at construction and reused for every repost.
        handler = Application.getHandler();
    }

    @Override
    public void run() {
        WifiManager wifiManager = Application.getWifiManager();
        // A null manager skips the scan, but the action still reposts, so the loop continues.
        if (wifiManager != null) {
            wifiManager.startScan();
        }

        handler.postDelayed(this, PERIOD);
    }
}
