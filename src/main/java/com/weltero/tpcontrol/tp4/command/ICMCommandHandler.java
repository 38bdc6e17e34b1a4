/*
 * Controls the intercom. parse reads a sub-command name and an optional integer. execute uses the
 * player's IntercomManager to start communication, set speaker or microphone levels, or mute the
 * microphone.
 */
package com.weltero.tpcontrol.tp4.command;

import android.text.TextUtils;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.manager.IntercomManager;
import com.weltero.tpcontrol.utils.Logger;

public final class ICMCommandHandler implements CommandHandler {
	private Command intercomCommand;
	private Integer value;

	/**
	 * Names are matched ignoring case; UNKNOWN has no name, so no text maps to it, and parse
	 * returns it only as the fallback.
	 */
	private static enum Command {
		TALK("TALK"), LISTEN("LISTEN"), SPEAKER_LEVEL("SPEAKERLEVEL"),
		MIC_LEVEL("MICLEVEL"), MUTE_MIC("MUTEMIC"), UNKNOWN(null);

		private final String value;

		public static Command parse(String value) {
			if (!TextUtils.isEmpty(value)) {
				for (Command command : Command.values()) {
					if (value.equalsIgnoreCase(command.value)) {
						return command;
					}
				}
			}
			return UNKNOWN;
		}

		private Command(String value) {
			this.value = value;
		}
	}

	@Override
	public void parse(String command, short port, Tp4Player tp4Player) {
		if (command != null) {
			// All spaces are removed after the five-character prefix, so "SPEAKER LEVEL, 50"
			// becomes "SPEAKERLEVEL,50".
			command = command.substring(5).replaceAll(" ", "");
			String[] params = command.split(",");
			if (params.length > 1) {
				intercomCommand = Command.parse(params[0]);
				try {
					value = Integer.valueOf(params[1]);
				} catch (NumberFormatException ex) {
                    Logger.w(ex);
					value = null;
				}
			} else {
				intercomCommand = Command.parse(command);
				// With no comma the value defaults to 0, so a bare MUTEMIC mutes the microphone.
				value = 0;
			}
		} else {
			intercomCommand = Command.UNKNOWN;
			value = null;
		}
	}

	@Override
	public void execute(Tp4Player tp4Player) {
		Logger.i("ICM command %s %s", intercomCommand.value, value);
		IntercomManager intercomManager = tp4Player.intercomManager;
		switch (intercomCommand) {
		case TALK:
		case LISTEN:
			intercomManager.startCommunication();
			break;
		case SPEAKER_LEVEL:
			if (value != null) {
				intercomManager.setLevelSound(value);
			}
			break;
		case MIC_LEVEL:
			if (value != null) {
				intercomManager.setLevelMic(value);
			}
			break;
		case MUTE_MIC:
			if (value != null) {
				// A value of 0 mutes and any other number unmutes, so "MUTEMIC,1" unmutes the
				// microphone.
				intercomManager.muteMic(value == 0);
			}
			break;
		case UNKNOWN:
			Logger.w("Unknown intercom command received");
			break;
		}
	}
}
