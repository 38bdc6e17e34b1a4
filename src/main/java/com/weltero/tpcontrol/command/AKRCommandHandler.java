/*
 * Sends a keyboard-dialog broadcast that carries only the event's command name as the "cmd" extra,
 * using the same action string as AKBCommandHandler. Parsing stores nothing and createEvent
 * returns null, so no text or prompt reaches the receiver.
 */
package com.weltero.tpcontrol.command;

import android.content.Intent;
import android.util.Log;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.xml.page.XMLElement;

public class AKRCommandHandler implements CommandHandler {
	private final String TAG = this.getClass().getSimpleName();
	/**
	 * This extra key for the command name matches AKBCommandHandler.CMD.
	 */
	public final static String CMD = "cmd";


	@Override
	public Event createEvent(Object... args) {

		return null;
	}

	//"cmd" parameter is in the Intent
	@Override
	public void handleEvent(Event e, Object... args)  {
		e.getCommand().getCmd();
		Log.i(TAG, "public void handleEvent()...." + e.getCommand().getCmd() );
		
		Intent intent = new Intent();
		intent.setAction("com.weltero.BRADCAST_KEYBOARDDIALOG");
		intent.putExtra(CMD, e.getCommand().getCmd());
		AppContext.getInstance().getContext().sendBroadcast(intent);
	}

	@Override
	public void handleEvent(Event e, XMLElement xmlElement) {

	}

	@Override
	public void parseEvent(Event e, String cmd)  {

	}

}
