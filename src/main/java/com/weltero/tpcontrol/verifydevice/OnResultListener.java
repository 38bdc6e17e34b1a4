/*
 * Callback invoked with no arguments once a device verification task finishes.
 */
package com.weltero.tpcontrol.verifydevice;

public interface OnResultListener {
    void onResult();
}
