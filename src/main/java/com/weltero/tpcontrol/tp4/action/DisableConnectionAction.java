/*
 * Runnable that closes the given NLConnection and then calls startTPCService(false) on the player,
 * so both steps happen together, in that order, whenever the action is posted.
 */
package com.weltero.tpcontrol.tp4.action;

import com.weltero.tpcontrol.net.nl.NLConnection;
import com.weltero.tpcontrol.tp4.Tp4Player;

public final class DisableConnectionAction implements Runnable {
    private final Tp4Player tp4Player;
    private final NLConnection nlConnection;

    public DisableConnectionAction(final Tp4Player tp4Player, final NLConnection nlConnection) {
        this.tp4Player = tp4Player;
        this.nlConnection = nlConnection;
    }

    @Override
    public void run() {
        nlConnection.disconnect();
        tp4Player.startTPCService(false);
    }
}
