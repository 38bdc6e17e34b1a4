/*
 * Self-repeating animation step for the intercom microphone level: each run advances that level
 * through the IntercomManager and reposts itself on the shared application handler.
 */
package com.weltero.tpcontrol.tp4.action;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.tp4.manager.IntercomManager;
import com.weltero.tpcontrol.tp4.manager.PortCodeConstants;

public final class IntercomMicAnimationAction implements Runnable {
    private final IntercomManager intercomManager;

    public IntercomMicAnimationAction(final IntercomManager intercomManager) {
        this.intercomManager = intercomManager;
    }

    @Override
    public void run() {
        intercomManager.nextValueForLevel(PortCodeConstants.LEVEL_CODE_INTERCOM_MIC_LEVEL);
        // Reposts itself every 200 ms, so the loop keeps going until the action is removed from
        // the handler.
        Application.getHandler().postDelayed(this, 200);
    }
}
