/*
 * Runnable that, when run, makes the player's paging manager show the idle page named by the
 * player's project.
 */
package com.weltero.tpcontrol.tp4.action;

import com.weltero.tpcontrol.tp4.Tp4Player;

public final class InactivityAction implements Runnable {
    private final Tp4Player tp4Player;

    public InactivityAction(final Tp4Player tp4Player) {
        this.tp4Player = tp4Player;
    }

    @Override
    public void run() {
        tp4Player.pagingManager.showPage(tp4Player.tp4Project.idlePage);
    }
}
