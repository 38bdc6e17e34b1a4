/*
 * Handles intercom mode and level commands. parseEvent strips spaces and stores a MODE word and an
 * optional VALUE, and handleEvent maps the word to a mode code. LISTEN and TALK apply the
 * intercom's next mode and call change only when that succeeds, while SPEAKERLEVEL and MICLEVEL
 * set a volume from VALUE. An unknown word, a non-string MODE or a missing intercom ends the
 * command without effect.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.intercom.Intercom;
import com.weltero.tpcontrol.utils.Logger;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.Map;

public class ICMCommandHandler extends AbstractCommandHandler {
	// Cross refs
	public static final String ICM_MODE = "MODE";
	public static final String ICM_VALUE = "VALUE";
	public static final String ICM_STR_LISTEN = "LISTEN";
	public static final String ICM_STR_TALK = "TALK";
	public static final String ICM_STR_MICLEVEL = "MICLEVEL";
	public static final String ICM_STR_SPEAKERLEVEL = "SPEAKERLEVEL";
	public static final int ICM_INT_LISTEN = 0;
	public static final int ICM_INT_TALK = 1;
	public static final int ICM_INT_SPEAKERLEVEL = 3;
	public static final int ICM_INT_MICLEVEL = 4;

	public ICMCommandHandler() {
	}

	@Override
	public Event createEvent(Object... args) {
		return null;
	}

	@Override
	public void handleEvent(Event e, Object... args) {
		Logger.v("ICMCommandHandler:handleEvent");
		if (e != null) {
			Map<String, Object> params = e.getParams();
			if (params != null) {
				Object object = params.get(ICM_MODE);
				int mode;
				// A missing or non-string MODE does nothing; the word is matched ignoring case.
				if (object instanceof String) {
					String sMode = object.toString();
					if (sMode != null) {
						if (sMode.equalsIgnoreCase(ICM_STR_LISTEN)) {
							mode = ICM_INT_LISTEN;
						} else if (sMode.equalsIgnoreCase(ICM_STR_TALK)) {
							mode = ICM_INT_TALK;
						} else if (sMode.equalsIgnoreCase(ICM_STR_MICLEVEL)) {
							mode = ICM_INT_MICLEVEL;
						} else if (sMode.equalsIgnoreCase(ICM_STR_SPEAKERLEVEL)) {
							mode = ICM_INT_SPEAKERLEVEL;
						} else // Was sMode a valid command?
						{
							return; // no
						}
						Intercom intercom = Intercom.getInstance(true);
						if (intercom != null) {
							// LISTEN and TALK are handled alike; the chosen code is only logged
							// and is not passed on.
							if (mode == ICM_INT_LISTEN || mode == ICM_INT_TALK) {
								Logger.v("Mode: " + mode + " Applying next intercom mode");
								if (intercom.applyNextIntercomMode()) {
									intercom.change();
								}
							} else {
								// Set speaker or microphone level
								object = params.get(ICM_VALUE);
								// A level command without VALUE does nothing; a VALUE that does
								// not parse sets the level to 0.
								if (object instanceof String) {
									int value = 0;
									try {
										value = Integer.parseInt(object.toString());
									} catch (NumberFormatException nfe) {
										Logger.w(nfe.toString());
									}
									if (mode == ICM_INT_SPEAKERLEVEL) // Speaker
									{
										intercom.setSpeakerVolume(value, true);
									} else // Microphone
									{
										intercom.setMicVolume(value, true);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void handleEvent(Event e, XMLElement element) {
	}

	@Override
	public void parseEvent(Event e, String cmd) {
		// MODE and VALUE
		if (cmd != null) {
			String[] param;
			// Spaces are removed before splitting, so " micLevel , 40 " stores MODE "micLevel" and
			// VALUE "40". Fields after the second are ignored, and a single field becomes MODE.
			cmd = cmd.replaceAll(" ", "");
			param = cmd.split(",");
			if (param.length > 1) {
				e.getParams().put(ICM_MODE, param[0]);
				e.getParams().put(ICM_VALUE, param[1]);
			} else {
				e.getParams().put(ICM_MODE, cmd);
			}
		}
	}
}
