/*
 * Ignores its command text and, on execution, asks the player's energy manager to wake up.
 */
package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;

public final class WAKECommandHandler implements CommandHandler {
    @Override
    public void parse(String commandText, short port, Tp4Player player) {
    }

    @Override
    public void execute(Tp4Player player) {
        player.energyManager.wakeUp();
    }
}
