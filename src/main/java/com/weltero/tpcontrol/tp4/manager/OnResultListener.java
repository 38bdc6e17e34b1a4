/*
 * Callback interface whose single method takes no arguments and returns nothing.
 */
package com.weltero.tpcontrol.tp4.manager;

public interface OnResultListener {
    public void onResult();
}
