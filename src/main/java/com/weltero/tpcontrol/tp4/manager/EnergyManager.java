/*
 * Switches the panel between sleeping and awake. Sleeping sets brightness to 0, hides the attached
 * layout and sends the project's sleep string over the NetLinx connection. Waking restores
 * brightness, shows the layout and sends the wakeup string. Both act only while running and only
 * when the state changes, so repeated calls do nothing. attachUi applies the current state to a
 * newly attached layout.
 */
package com.weltero.tpcontrol.tp4.manager;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.weltero.tpcontrol.activities.MainActivity;
import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.Tp4Project;
import com.weltero.tpcontrol.tp4.view.Tp4Layout;
import com.weltero.tpcontrol.utils.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

public final class EnergyManager implements UIDependantManager {

    private final AtomicBoolean isRunning = new AtomicBoolean(false);
    private final Tp4Project tp4Project;
    private final BrightnessManager brightnessManager;
    private final NetLinxManager netLinxManager;
    private Tp4Layout layout;
    /**
     * Starts true so the first wakeUp from start does a full wake.
     */
    private boolean isSleeping = true;

    public EnergyManager(Tp4Player tp4Player) {
        tp4Project = tp4Player.tp4Project;
        brightnessManager = tp4Player.brightnessManager;
        netLinxManager = tp4Player.netLinxManager;
    }

    @Override
    public void start(Context context) {
        // compareAndSet makes a second start call a no-op.
        if(isRunning.compareAndSet(false, true)) {
            wakeUp();
        }
    }

    @Override
    public void attachUi(Tp4Layout layout, MainActivity activity) {
        this.layout = layout;
        layout.setVisibility(isSleeping ? View.GONE : View.VISIBLE);
    }

    @Override
    public void detachUi() {
        layout = null;
    }

    @Override
    public void stop() {
        // sleep runs before the flag is cleared, because sleep returns early once isRunning is
        // false.
        if(isRunning.get()) {
            sleep();
            isRunning.set(false);
        }
    }

    public void sleep() {
        boolean isRunning = this.isRunning.get();
        if(!isRunning) return;
        if(isSleeping) {
            return;
        }
        isSleeping = true;
        brightnessManager.setBrightness(0.0F);
        Logger.i("Sleep layout [%s]", layout);
        if(layout != null) layout.setVisibility(View.GONE);
        // Empty or null strings are not sent.
        if(!TextUtils.isEmpty(tp4Project.sleepString)) {
            netLinxManager.nlConnection.sendString((short)1, tp4Project.sleepString);
        }
    }

    public void wakeUp() {
        boolean isRunning = this.isRunning.get();
        if(!isRunning) return;
        if(!isSleeping) {
            return;
        }
        isSleeping = false;
        brightnessManager.restoreBrightness();
        Logger.i("Wake up layout [%s]", layout);
        if(layout != null) layout.setVisibility(View.VISIBLE);
        if(!TextUtils.isEmpty(tp4Project.wakeupString)) {
            netLinxManager.nlConnection.sendString((short)1, tp4Project.wakeupString);
        }
    }
}
