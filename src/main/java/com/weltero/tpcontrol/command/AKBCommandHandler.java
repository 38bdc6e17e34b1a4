/*
 * Opens a keyboard dialog through a broadcast. createEvent builds an AKB event from the text in
 * args[0] and the prompt in args[1], and parseEvent fills the same two parameters from command
 * text. handleEvent copies the command name, prompt and text into an intent and sends it through
 * the application context.
 */
package com.weltero.tpcontrol.command;

import android.content.Intent;
import android.util.Log;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.xml.page.XMLElement;

public class AKBCommandHandler implements CommandHandler {
	private final String TAG = this.getClass().getSimpleName();
	/**
	 * These keys are shared between the event parameters and the extras of the broadcast intent.
	 */
	public final static String CMD = "cmd";
	public final static String TEXT = "text";
	public final static String PROMPT = "prompt";

	@Override
	public Event createEvent(Object... args) {
		Event event = new Event();
		String text   = (String) args[0];
		event.getParams().put(TEXT, text);
		String prompt   = (String) args[1];
		event.getParams().put(PROMPT, prompt);
		event.setCommand(Command.AKB);
		return event;
	}

	//"cmd", "prompt" and "text" parameters are in the Intent
	@Override
	public void handleEvent(Event e, Object... args)  {
		e.getCommand().getCmd();
		Log.i(TAG, "public void handleEvent()...." + e.getCommand().getCmd() );

		String sText = (String)e.getParams().get(TEXT);
		String sPrompt = (String)e.getParams().get(PROMPT);
		Intent intent = new Intent();
		intent.setAction("com.weltero.BRADCAST_KEYBOARDDIALOG");
		// The command name is sent as an extra alongside prompt and text, and either of those two
		// may be null when parsing set no value.
		intent.putExtra(CMD, e.getCommand().getCmd());
		intent.putExtra(PROMPT, sPrompt);
		intent.putExtra(TEXT, sText);
		AppContext.getInstance().getContext().sendBroadcast(intent);
	}

	@Override
	public void handleEvent(Event e, XMLElement xmlElement) {

	}

	@Override
	public void parseEvent(Event e, String cmd) {
		Log.i(TAG, "public void parseEvent()....");
		Log.i(TAG, "cmd "+ cmd );
		if (cmd != null) {
			String cmdLocal = e.getCommand().getCmd();
			if (cmdLocal != null ) {
				// These three names keep the whole text unchanged, so any semicolons stay in it.
				if (cmdLocal.equalsIgnoreCase("AKEYB") || cmdLocal.equalsIgnoreCase("AKEYP") || cmdLocal.equalsIgnoreCase("PKEYP")) {
					e.getParams().put(TEXT, cmd);
				} else {
					// Other names split on semicolons. "abc;Enter name" gives text "abc" and
					// prompt "Enter name", while "a;b;c" sets only text "a", because a prompt
					// needs exactly two parts.
					String[] result = cmd.split(";");
					if (result.length > 0) {
						e.getParams().put(TEXT, result[0]);
						if(result.length == 2) {
							e.getParams().put(PROMPT, result[1]);
						}
					}
				}
			}
		}
	}
}
