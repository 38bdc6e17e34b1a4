/*
 * Self-repeating animation step for the intercom sound level: each run advances that level through
 * the IntercomManager and reposts itself on the shared application handler.
 */
package com.weltero.tpcontrol.tp4.action;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.tp4.manager.IntercomManager;
import com.weltero.tpcontrol.tp4.manager.PortCodeConstants;

public final class IntercomSoundAnimationAction implements Runnable {
    private final IntercomManager intercomManager;

    public IntercomSoundAnimationAction(final IntercomManager intercomManager) {
        this.intercomManager = intercomManager;
    }

    @Override
    public void run() {
        intercomManager.nextValueForLevel(PortCodeConstants.LEVEL_CODE_INTERCOM_SOUND_LEVEL);
        // Reposts itself every 200 ms, so the animation keeps running until the action is removed
        // from the handler.
        Application.getHandler().postDelayed(this, 200);
    }
}
