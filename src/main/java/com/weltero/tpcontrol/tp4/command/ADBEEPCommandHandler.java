package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;

/**
 * ADBEEP and DBEEP -- Plays the double beep. ADBEEP always sounds; DBEEP sounds only when the
 * button miss sound is switched on.
 */
public final class ADBEEPCommandHandler implements CommandHandler {
    private boolean always;

    @Override
    public void parse(String command, short port, Tp4Player tp4Player) {
        // Only the ADBEEP form, in any letter case, forces the beep.
        always = command != null && command.regionMatches(true, 0, "ADBEEP", 0, 6);
    }

    @Override
    public void execute(Tp4Player tp4Player) {
        tp4Player.mPlayer.beepDouble(always);
    }
}
