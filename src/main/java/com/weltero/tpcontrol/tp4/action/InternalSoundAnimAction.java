/*
 * Self-repeating animation step for the internal volume level: each run advances that level
 * through the InternalSoundManager and reposts itself on the shared application handler.
 */
package com.weltero.tpcontrol.tp4.action;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.tp4.manager.InternalSoundManager;
import com.weltero.tpcontrol.tp4.manager.PortCodeConstants;

public final class InternalSoundAnimAction implements Runnable {
    private final InternalSoundManager internalSoundManager;

    public InternalSoundAnimAction(final InternalSoundManager internalSoundManager) {
        this.internalSoundManager = internalSoundManager;
    }

    @Override
    public void run() {
        internalSoundManager.nextValueForLevel(PortCodeConstants.LEVEL_CODE_INTERNAL_VOLUME);
        // Reposts itself every 200 ms, so the animation keeps running until the action is removed
        // from the handler.
        Application.getHandler().postDelayed(this, 200);
    }
}
