/*
 * Common lifecycle for managers: start is given an Android Context, stop takes no arguments.
 */
package com.weltero.tpcontrol.tp4.manager;

import android.content.Context;

public interface Manager {
    public void start(Context context);
    public void stop();
}
