/*
 * Forces a dynamic bitmap resource to refresh. The inherited parse fills resourceName, and execute
 * calls forceRefresh for it when the name is not empty.
 */
package com.weltero.tpcontrol.tp4.command;

import android.text.TextUtils;

import com.weltero.tpcontrol.tp4.Tp4Player;

//Refresh Resource
public final class RFRCommandHandler extends ResourceCommandHandler {

    public RFRCommandHandler () {
        // default constructor.
    }

    @Override
    public void execute (final Tp4Player tp4Player) {
        if (!TextUtils.isEmpty(resourceName)) {
            tp4Player.dynamicBitmapManager.forceRefresh(resourceName);
        }

    }
}
