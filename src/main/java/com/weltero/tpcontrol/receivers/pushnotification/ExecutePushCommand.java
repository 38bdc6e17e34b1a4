/*
 * Queues push-message bundles and shows them one at a time in a single reused PushDialog, with the
 * head of the list being the message on screen. Bundles arrive through onReceive,
 * onReceiveFromOnCreate or checkPushCommands, and the dialog's listener callbacks act on the head.
 * A positive button sends the mapped command and a raw string to the running Tp4Player, each
 * answer sends feedback on a separate thread, and dismissal removes the head and shows the next
 * message.
 */
package com.weltero.tpcontrol.receivers.pushnotification;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.utils.Logger;
import com.weltero.tpcontrol.utils.StringUtils;
import com.weltero.tpcontrol.view.dialogs.PushDialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

/**
 * Class which executes channel commands received from push-notification.
 */
public class ExecutePushCommand extends BroadcastReceiver implements PushDialog.PushDialogListener {

	public static final String NAME = "com.weltero.tpcontrol.action.executePushCommand";

	public static final String COMMAND_TIME = "COMMAND_TIME";
	public static final String COMMAND_INFO = "COMMAND_INFO";

	/**
	 * Keys inside the push bundle: the command code, the raw string to send, the message id used
	 * for feedback, and the dialog content fields.
	 */
	public static final String EXTRA_COMMAND_CODE = "I";
	public static final String EXTRA_NI_MESSAGE = "C";
	public static final String EXTRA_MESSAGE_ID = "M";
	public static final String EXTRA_TYPE = "type";
	public static final String EXTRA_TITLE = "button";
	public static final String EXTRA_MESSAGE = "mesg";
	public static final String EXTRA_ICON = "icon";
	public static final String EXTRA_SOUND = "sound";

	public static final String SETTINGS_DIALOG_TITLE = "Settings";
	public static final String INFO_DIALOG_TITLE = "Info message";
	public static final String WARN_DIALOG_TITLE = "Warn Message";
	public static final String TPCLOUD_DIALOG_TITLE = "TPCloud Message";

	/**
	 * Filled once when the class loads, so Application.getContext() must already be available by
	 * then.
	 */
	private static HashMap<String, String> commands = new HashMap<String, String>();
	static {
		// Reads alternating key and string elements: each key's text is first stored with a null
		// value, then the next string element's text replaces that value. For example, a key with
		// text A followed by a string with text B maps A to B. A string before any key is stored
		// under null, and on a parse error the map keeps whatever was read so far.
		try {
			Context context = Application.getContext();
			XmlPullParser xpp = context.getResources().getXml(R.xml.pushcommands);
			int eventType = xpp.getEventType();
			String lastKey = null;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					String tag = xpp.getName();
					if (tag.equalsIgnoreCase("key")) {
						String keyValue = xpp.nextText();
						commands.put(keyValue, null);
						lastKey = keyValue;
					} else if (tag.equalsIgnoreCase("string")) {
						commands.put(lastKey, xpp.nextText());
					}

				}
				eventType = xpp.next();
			}
		} catch (Exception e) {
			Logger.d(e.toString());
		}
	}

	/**
	 * COMMAND_TIME of the last bundle queued by checkPushCommands, used to skip repeats.
	 */
	private long mLastPushCommandTime = 0;
	private ArrayList<Bundle> pushDialogs = new ArrayList<Bundle>();
	private FragmentManager fragmentManager = null;
	private PushDialog pushDialog = null;
	/**
	 * True from the moment a dialog is shown until onDialogDismissed, so new arrivals wait in the
	 * list.
	 */
	private boolean isDialogShowing = false;

	// //////////////// init ////////////////////////

	public ExecutePushCommand(FragmentManager fragmentManager) {
		this.fragmentManager = fragmentManager;
	}

	// //////////////// receive ////////////////////////

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.i("onReceive" + Thread.currentThread());
		if (intent != null) {
			Bundle bundle = intent.getBundleExtra(COMMAND_INFO);
			Logger.i("onReceive " + bundle);
			// A missing COMMAND_INFO bundle passes null here, which drops the head of the list
			// instead of adding anything.
			addToQueue(bundle);
			showDialog();
		}
	}

	public void onReceiveFromOnCreate(Intent intent) {
		Logger.i("onReceiveFromOnCreate" + intent);
		if (intent == null) {
			return;
		}
		Bundle bundle = intent.getBundleExtra(COMMAND_INFO);
		if (bundle != null) {
			// Removing the extra, together with comparing against the time saved in preferences,
			// keeps the same start intent from being queued twice.
			intent.removeExtra(COMMAND_INFO);
			long timeMessage = bundle.getLong(COMMAND_TIME, 0);
			long timePrevios = Application.getPreferences().getStartIntentTime();
			Logger.i("onReceiveFromOnCreate time=%s/%s,%s", timeMessage, timePrevios, StringUtils.bundle2string(bundle));
			if (timePrevios != timeMessage) {
				Application.getPreferences().setStartIntentTime(timeMessage);
				addToQueue(bundle);
				showDialog();
			}
		}
	}

	/**
	 * A null bundle removes the head, which is how a finished dialog leaves the list; on an empty
	 * list it does nothing.
	 */
	private synchronized void addToQueue(Bundle bundle) {
		if (bundle != null) {
			pushDialogs.add(bundle);
		} else if (pushDialogs.size() > 0) {
			pushDialogs.remove(0);
		}
	}

	private void showDialog() {
		Logger.i("showDialog");
		if (pushDialogs.size() < 1)
			return;
		if (isDialogShowing) {
			return;
		}
		isDialogShowing = true;
		Bundle bundle = pushDialogs.get(0);
		if (pushDialog == null) {
			pushDialog = new PushDialog().setListener(this);
		}
		// Once the reused dialog has arguments, each later message is copied into that same Bundle
		// instead of a new one being set.
		Bundle b = pushDialog.getArguments();
		if (b != null) {
			b.clear();
			b.putAll(bundle);
			Logger.i("b=" + StringUtils.bundle2string(b));
		} else {
			Logger.i("bundle=" + StringUtils.bundle2string(bundle));
			pushDialog.setArguments(bundle);
		}
		pushDialog.show(fragmentManager, "PushDialog");
	}

	// ////////////////// go ////////////////////////

	private void sendEvent(String commandCode, String niMessage) {
		if (commandCode == null) {
			return;
		}
		// An unknown code gives no command, but niMessage is still sent.
		String command = commands.get(commandCode);
		Tp4Player tp4Player = Application.getTasksFragment().getTp4Player();
		if (tp4Player != null) {
			if (command != null) {
				// Both the command and the raw string are sent with 1 as the first argument, and
				// nothing is sent while no Tp4Player exists.
				tp4Player.commandExecutor.processCommand(command, (short)1);
			}
			if (!TextUtils.isEmpty(niMessage)) {
				tp4Player.netLinxManager.nlConnection.sendString((short)1, niMessage);
			}
		}
	}

	private void sendC2dmFeedback(String messageId, final boolean isAccepted) {
		final String udid = Application.getUdid();
		final String messageIdTmp = messageId;

		// The feedback request runs on its own thread, so the dialog callback that triggers it
		// does not wait on it.
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				Application.getRequestHelper().sendC2dmFeedback(udid, messageIdTmp, isAccepted);
			}

		});

		thread.start();
	}

	// /////////////////////////// PushDialog.PushDialogListener ////////////////////////////////////

	@Override
	public void onDialogDismissed() {
		Logger.i("onDialogDismissed");
		// Only dismissal removes the head; the cancel and button callbacks just read it.
		addToQueue(null);
		isDialogShowing = false;
		showDialog();
	}

	@Override
	public void onDialogCanceled() {
		Logger.i("onDialogCanceled");
		if (pushDialogs.size() < 1) {
			Logger.e("Empty push array");
			return;
		}
		Bundle bundle = pushDialogs.get(0);
		String messageId = bundle.getString(EXTRA_MESSAGE_ID);
		// Cancelling counts as declining, but the bundle stays in the list until
		// onDialogDismissed.
		sendC2dmFeedback(messageId, false);
	}

	@Override
	public void onButtonClicked(int buttonId) {
		if (pushDialogs.size() < 1) {
			Logger.e("Empty push array");
			return;
		}
		Bundle bundle = pushDialogs.get(0);
		String commandCode = bundle.getString(EXTRA_COMMAND_CODE);
		String niMessage = bundle.getString(EXTRA_NI_MESSAGE);
		String messageId = bundle.getString(EXTRA_MESSAGE_ID);

		switch (buttonId) {
			// The positive button sends the command and accepted feedback, the negative button
			// sends only declined feedback, and any other id does nothing.
			case R.id.positiveButton:
				sendEvent(commandCode, niMessage);
				sendC2dmFeedback(messageId, true);
				break;
			case R.id.negativeButton:
				sendC2dmFeedback(messageId, false);
				break;
		}
	}

	// ////////////////// check ////////////////////////

	/**
	 * Check push queue and show dialogs, if need.
	 */
	public void checkPushCommands(Intent intent) {
		// Without an intent, this shows whatever is queued; with one, it only queues, leaving
		// display to a later call.
		if (intent == null) {
			showDialog();
		} else {
			Bundle bundle = intent.getBundleExtra(COMMAND_INFO);
			if (bundle != null) {
				long commandTime = bundle.getLong(ExecutePushCommand.COMMAND_TIME);
				// getLong defaults to 0, so a bundle without a time matches the initial value and
				// is skipped on the first call.
				if (commandTime != mLastPushCommandTime) { // prevents adding the same command twice
					addToQueue(bundle);
					mLastPushCommandTime = commandTime;
				}
			}
		}
	}
}
