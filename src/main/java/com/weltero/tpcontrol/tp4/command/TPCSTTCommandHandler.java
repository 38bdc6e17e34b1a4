/*
 * Reads the word after the first '-' of the command text and, on execution, tells the player to
 * stop speech recognition for END, cancel it for CANCEL, or start it otherwise.
 */
package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;

/**
 * Description: speech-to-text command (start, END or CANCEL)
 */
public final class TPCSTTCommandHandler implements CommandHandler {
    private static final String PARAMETER_END = "END";
    private static final String PARAMETER_CANCEL = "CANCEL";
    private String value;

    @Override
    public void parse(String commandText, short ignored, Tp4Player player) {
        value = null;

        if (commandText != null) {
            // Only the second '-'-separated piece is used, so 'STT-end-x' yields 'end'; a text
            // with no '-' leaves value null and starts recognition.
            String[] result = commandText.split("-");
            if ((result != null) && (result.length > 1)) {
                value = result[1].trim();
            }
        }
    }

    @Override
    public void execute(Tp4Player player) {
        if ((value != null) && (value.equalsIgnoreCase(PARAMETER_END))) {
            player.fireStopStt();
        } else if ((value != null) && (value.equalsIgnoreCase(PARAMETER_CANCEL))) {
            player.fireCancelStt();
        } else {
            player.fireStartStt();
        }
    }
}
