/*
 * Parses ^DMM- text into two mute flags and a URL, then passes them to the player's video fill
 * manager to apply to that stream.
 */
package com.weltero.tpcontrol.tp4.command;

import android.text.TextUtils;

import com.weltero.tpcontrol.tp4.Tp4Player;

public final class DMMCommandHandler
        implements CommandHandler {
    // ^DMM-<AUDIO bool>,<VIDEO bool>,<INPUTURL string>

    private boolean muteAudio;
    private boolean muteVideo;
    private String url;

    @Override
    public void parse(String command, short hId, Tp4Player player) {
        if (command != null) {
            // i is 0 when there is no dash, and the length check rejects a trailing dash. In
            // either case the fields keep the values from the previous command.
            int i = command.indexOf('-') + 1;
            if (i > 0 && i < command.length()) {
                command = command.substring(i);
                String[] strings = command.split(",");
                // Fewer than three comma fields leaves the old values. The URL is only the third
                // field, so any comma inside it cuts it short.
                if (strings.length > 2) {
                    muteAudio = getBool(strings[0]);
                    muteVideo = getBool(strings[1]);
                    url = strings[2];
                }
            }
        }
    }

    /**
     * Only text that parses to 1 gives true; "0", other numbers and unparseable text such as " 1"
     * give false.
     */
    private boolean getBool(String s) {
        if (!TextUtils.isEmpty(s)) {
            int iParsed = 0;
            try {
                iParsed = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                // ignore
            }

            return iParsed == 1;
        }

        return false;
    }

    @Override
    public void execute(Tp4Player player) {
        // An empty or never-set url skips the call.
        if (!TextUtils.isEmpty(url)) {
            player.videoFillManager.muteStream(muteVideo, muteAudio, url);
        }
    }

}
