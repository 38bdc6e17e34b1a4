/*
 * Turns a SIP control string into one of six actions and carries it out later. parse picks the
 * action from the keyword after the first seven characters and stores any comma-separated argument
 * in fields. execute reads those fields to post call or video events on the default EventBus, show
 * or hide the SIP panel of the tasks fragment, or switch SIP debugging in the preferences. The two
 * calls share state, so parse must run before each execute; an unrecognised keyword leaves the
 * action null and execute then does nothing.
 */
package com.weltero.tpcontrol.tp4.command;

import android.app.Activity;
import android.app.FragmentManager;
import android.text.TextUtils;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.fragments.TasksFragment;
import com.weltero.tpcontrol.prefs.Preferences;
import com.weltero.tpcontrol.sip.bus.CallToSipEvent;
import com.weltero.tpcontrol.sip.bus.VideoEnableEvent;
import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.utils.Logger;

import de.greenrobot.event.EventBus;

public final class TPCSIPCommandHandler implements CommandHandler {
    private static final String SHOW_STR = "SHOW";
    private static final String HIDE_STR = "HIDE";
    private static final String AUDIOCALL_STR = "AUDIOCALL";
    private static final String VIDEOCALL_STR = "VIDEOCALL";
    private static final String DEBUG_STR = "DEBUG";
    private static final String SEND_VIDEO_STR = "SENDVIDEO";
    private final EventBus eventBus = EventBus.getDefault();
    private Command command;

    private String sipAddress;

    private int debugEnabled;

    @Override
    public void parse(String text, short port, Tp4Player player) {
        // Keywords are matched by prefix on the upper-cased remainder, so 'show' or 'SHOWNOW' both
        // select SHOW; arguments are read from the original text, not from this copy.
        String command = text.substring(7).trim().toUpperCase();
        // Cleared on every parse so a call keyword without a usable address cannot reuse the
        // previous one; debugEnabled is reset only inside handleDebugArgs.
        sipAddress = null;

        if (command.startsWith(SHOW_STR)) {
            this.command = Command.SHOW;
        } else if (command.startsWith(HIDE_STR)) {
            this.command = Command.HIDE;
        } else if (command.startsWith(AUDIOCALL_STR)) {
            this.command = Command.CALL_AUDIO;
            handleAddressArg(text);
        } else if (command.startsWith(VIDEOCALL_STR)) {
            this.command = Command.CALL_VIDEO;
            handleAddressArg(text);
        } else if (command.startsWith(SEND_VIDEO_STR)) {
            this.command = Command.SEND_VIDEO;
            handleDebugArgs(text);
        } else if (command.startsWith(DEBUG_STR)) {
            this.command = Command.DEBUG;
            handleDebugArgs(text);
        } else {
            this.command = null;
            Logger.d("Unknown TPCSIP command received: %s", text);
        }
    }

    /**
     * Takes the second comma-separated field of the whole text as the address, so a text ending in
     * ', 100@host' gives '100@host'; an empty or missing field leaves sipAddress null, and execute
     * then skips the call.
     */
    private void handleAddressArg(String text) {
        String[] parsedCommand = text.split(",");

        if (parsedCommand.length > 1) {
            String address = parsedCommand[1].trim();

            if (!TextUtils.isEmpty(address))
                sipAddress = address;
            else
                Logger.d("Can not parse args for CALL %s", text);
        } else
            Logger.d("Can not parse args for CALL %s", text);
    }

    private void handleDebugArgs(String text) {
        String[] parsedCommand = text.split(",");

        // -1 marks 'no value'; Integer.decode also accepts hex such as '0x1', and a decoded -1 is
        // handled exactly like a missing or unparsable argument.
        debugEnabled = -1;

        if (parsedCommand.length > 1) {
            String enabled = parsedCommand[1].trim();

            if (!TextUtils.isEmpty(enabled))
                try {
                    debugEnabled = Integer.decode(enabled);
                } catch (NumberFormatException ignore) {
                    Logger.d("Can not parse args for CALL %s", text);
                }
            else
                Logger.d("Can not parse args for CALL %s", text);
        } else
            Logger.d("Can not parse args for CALL %s", text);
    }

    @Override
    public void execute(final Tp4Player player) {
        if (command == null) {
            return;
        }

        Activity mainActivity = player.getActivity();
        FragmentManager fragmentManager = mainActivity != null ? mainActivity.getFragmentManager() : null;

        // The fragment is looked up by tag through the player's activity; with no activity or
        // fragment manager it stays null, and SHOW and HIDE do nothing.
        TasksFragment tasksFragment = fragmentManager != null ? (TasksFragment) fragmentManager.findFragmentByTag("TASKS_FRAGMENT_TAG") : null;

        switch (command) {
            case CALL_AUDIO:
                if (sipAddress != null)
                    eventBus.post(new CallToSipEvent(false, sipAddress));

                break;
            case CALL_VIDEO:
                if (sipAddress != null)
                    eventBus.post(new CallToSipEvent(true, sipAddress));

                break;
            case SHOW:
                if (tasksFragment != null)
                    tasksFragment.showSip();

                break;
            case HIDE:
                if (tasksFragment != null)
                    tasksFragment.hideSip();

                break;
            case SEND_VIDEO:
                // Any decoded value other than 0 enables sending video, e.g. 2 posts
                // VideoEnableEvent(true).
                if (debugEnabled != -1)
                    eventBus.post(new VideoEnableEvent(debugEnabled != 0));

                break;
            case DEBUG:
                if (debugEnabled != -1) {
                    Preferences preferences = Application.getPreferences();

                    // The preference is read before it is overwritten below, so registration and
                    // call state are sent only when debugging goes from off to on; only the value
                    // 1 enables it, so 0 or 2 both disable it.
                    if (debugEnabled == 1 && !preferences.isSipDebugEnabled()) {
                        Application.getLinphoneManager().sendRegistrationState();
                        Application.getLinphoneManager().sendCallState();
                    }

                    preferences.setSipDebugEnabled(debugEnabled == 1);
                }

                break;
        }
    }

    private enum Command {
        SHOW, HIDE, CALL_AUDIO, CALL_VIDEO, DEBUG, SEND_VIDEO
    }
}
