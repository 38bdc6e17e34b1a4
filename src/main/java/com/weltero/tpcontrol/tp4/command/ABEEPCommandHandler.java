package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;

/**
 * ABEEP and BEEP -- Plays the single beep. ABEEP always sounds; BEEP sounds only when the button
 * hit sound is switched on.
 */
public final class ABEEPCommandHandler implements CommandHandler {
    private boolean always;

    @Override
    public void parse(String command, short port, Tp4Player tp4Player) {
        // Only the ABEEP form, in any letter case, forces the beep.
        always = command != null && command.regionMatches(true, 0, "ABEEP", 0, 5);
    }

    @Override
    public void execute(Tp4Player tp4Player) {
        tp4Player.mPlayer.beepSingle(always);
    }
}
