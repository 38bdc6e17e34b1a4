package com.weltero.tpcontrol.tp4.action;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.tp4.manager.IntercomManager;

public final class IntercomSoundAnimationAction implements Runnable {
    private final IntercomManager intercomManager;

    public IntercomSoundAnimationAction(final IntercomManager intercomManager) {
        this.intercomManager = intercomManager;
    }

    @Override
    public void run() {
        intercomManager.nextValueForLevel((short) 9);
        // Advances level 9, then reposts itself every 200 ms until removed from the handler.
        Application.getHandler().postDelayed(this, 200);
    }
}
