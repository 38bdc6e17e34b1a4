package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;

/**
 * Description: text-to-speech command, the text follows a '-'-sign with an optional ';locale'
 */
public final class TPCTTSCommandHandler implements CommandHandler {
    private String locale;
    private String text;

    @Override
    public void parse(String commandText, short ignored, Tp4Player player) {
        locale = null;
        text = null;

        if (commandText != null) {
            /** search for a '-'-sign in the command text */
            int pos1 = commandText.indexOf('-');
            // indexOf returns -1 when there is no '-', so pos2 is greater than 0 only when a '-'
            // was found.
            int pos2 = pos1 + 1;

            /** is a '-'-sign available and is it not the last sign in the command text? */
            if (pos2 > 0 && pos2 < commandText.length()) {
                /** extract the 'text;locale' area */
                String params = commandText.substring(pos2);

                /** search for a ';'-sign */
                pos1 = params.indexOf(';');

                // The split is at the first ';'. "-hi;de" gives text "hi" and locale "de", while
                // "-hi;" leaves locale null. ";de" gives an empty text, and any later ';' stays
                // inside the locale.
                if (pos1 > -1) { // we have got 'text;locale'

                    /** get the text */
                    text = params.substring(0, pos1);

                    pos2 = pos1 + 1;
                    if (pos2 < params.length()) {
                        /** get the locale information */
                        locale = params.substring(pos2);
                    }
                } else {
                    text = params;
                }
            }
        }
    }

    @Override
    public void execute(Tp4Player player) {
        if (text != null) {
            // locale may be null here.
            player.ttsManager.say(text, locale);
        }
    }
}
