/*
 * Owns the NLConnection to the master and decides when it is connected. start and stop connect and
 * disconnect it, multitaskingTimeout reacts to the app leaving or returning to the foreground, and
 * applySettings reconnects after a settings change. Every disconnect is done by one
 * DisableConnectionAction run on the player's uiHandler.
 */
package com.weltero.tpcontrol.tp4.manager;

import android.content.Context;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.fragments.TasksFragment;
import com.weltero.tpcontrol.net.nl.NLConnection;
import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.action.DisableConnectionAction;
import com.weltero.tpcontrol.utils.Logger;

public final class NetLinxManager implements Manager {
    private final Tp4Player tp4Player;
    /**
     * Kept as a single instance so uiHandler.removeCallbacks can find and cancel it, because
     * Handler matches callbacks by identity.
     */
    private final Runnable disableConnection;

    public final NLConnection nlConnection;

    public NetLinxManager(Tp4Player tp4Player) {
        nlConnection = new NLConnection();

        this.tp4Player = tp4Player;

        disableConnection = new DisableConnectionAction(tp4Player, nlConnection);
    }

    @Override
    public void start(Context context) {
        // Settings are reloaded first so that connect uses the current preferences.
        nlConnection.updateSettings();
        nlConnection.connect();

        Logger.d("Starting");
    }

    @Override
    public void stop() {
        nlConnection.disconnect();

        Logger.d("Stopping");
    }

    public void multitaskingTimeout(boolean onResume) {
        if (onResume) {
            tp4Player.uiHandler.removeCallbacks(disableConnection);
            nlConnection.connect();
        }
        else {
            if (Application.getPreferences().getKeepWiFiActive()) {
                nlConnection.connect();
                // Clearing any pending disable first stops repeated background calls from stacking
                // several delayed disables.
                tp4Player.uiHandler.removeCallbacks(disableConnection);
                // timeout is given in minutes
                int timeout = Application.getPreferences().getMultitaskingTimeout();
                if (timeout > 0) {
                    // Minutes are turned into milliseconds, e.g. 5 gives 300000. A timeout of 0 or
                    // less schedules nothing, so the connection stays up.
                    tp4Player.uiHandler.postDelayed(disableConnection, timeout * 60 * 1000);
                }
            }
            else if (Application.getTasksFragment().getCurrentTask() != TasksFragment.Task.UNPACKING) {
                tp4Player.uiHandler.post(disableConnection);
            }
        }
    }

    public void applySettings() {
        if (nlConnection.updateSettings()) {
            Logger.d("Connection settings were changed, reconnecting");
            // Licence state is reset only when updateSettings reports a change, and before the
            // reconnect.
            tp4Player.licenceManager.resetState();
            nlConnection.reconnectMomentary();
        }
    }

}
