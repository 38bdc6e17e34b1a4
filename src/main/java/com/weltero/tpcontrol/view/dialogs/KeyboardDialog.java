/*
 * Text-entry popup driven by a command string: createBundle packs the command, title, initial text
 * and two password fields, and update reads them (or the fragment arguments) to set the title, the
 * entry text and the input type. setTypeByCommand maps the command to a text, number or phone
 * class and a password flag, and getPrefix turns that class into a reply prefix. The done and
 * abort buttons both go through onClick, which records the button and builds the reply string
 * before dismissing. onDismiss then hands the outcome, raw text, reply string and SIP setting to
 * the listener. popupNameForCommand and isCloseDialogCommand read the same bundle, so callers can
 * pick a popup name or close an open one without creating a dialog.
 */
package com.weltero.tpcontrol.view.dialogs;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.weltero.tpcontrol.R;

public final class KeyboardDialog extends DialogFragment implements
		DialogInterface.OnClickListener {
	public final static String TAG = "KeyboardDialog";

	// Keyboard
	public static final String COMMAND_TKP = "@TKP";
	public static final String COMMAND_AKB = "@AKB";
	public static final String COMMAND_AKP = "@AKP";
	public static final String COMMAND_EKP = "@EKP";
	public static final String COMMAND_AKEYB = "AKEYB";
	public static final String COMMAND_AKEYP = "AKEYP";
	public static final String COMMAND_AKEYR = "AKEYR";
	public static final String COMMAND_PKEYP = "PKEYP";

	public static final String COMMAND_PKP = "@PKP";
	public static final String COMMAND_AKR = "@AKR";

	/**
	 * Which SIP field the entry is for; NONE means the command is not a SIP one.
	 */
	public enum SIP_SETTING {
		USER_NAME,
		PASSWORD,
		LOCAL_DOMAIN,
		PROXY_ADDRESS,
		STUN_SERVER,
		PORT_NUMBER,
		NONE
	};
	
	/**
	 * Changed only by setTypeByCommand on a SIP command match and not cleared by update, so it
	 * keeps the last SIP setting seen until another SIP command replaces it.
	 */
	private SIP_SETTING sipCommand = SIP_SETTING.NONE; 
	
	public static final String COMMAND_SIP_LOCAL_DOMAIN = "SIP_LOCAL_DOMAIN";
	public static final String COMMAND_SIP_PROXY = "SIP_PROXY";
	public static final String COMMAND_SIP_PASSWORD = "SIP_PASSWORD";
	public static final String COMMAND_SIP_STUN_SERVER = "SIP_STUN_SERVER";
	public static final String COMMAND_SIP_PORT_NUMBER = "SIP_PORT_NUMBER";
	public static final String COMMAND_SIP_USER_NAME = "SIP_USER_NAME";	

	// Properties
	private static final String CMD = "commandName";
	public static final String TITLE = "title";
	public static final String TEXT = "text";
	private static final String PC = "passwordChannel";
	private static final String PP = "passwordProtected";

	/**
	 * Reply prefixes chosen by getPrefix: KEYP- for phone and number input, KEYB- otherwise; ABORT
	 * is the whole reply for the abort button.
	 */
	private static final String sKEYP = "KEYP-";
	public static final String sABORT = "ABORT";
	public static final String sKEYB = "KEYB-";
	
	/**
	 * Popup names that popupNameForCommand can return.
	 */
	public static final String KEYBOARD_KEYBOARD = "_keyboard";
	public static final String KEYBOARD_KEYBOARD_PRIVATE = "_keyboardPrivate";
	public static final String KEYBOARD_KEYBOARD_VIRTUAL = "_keyboardVirtual";
	public static final String KEYBOARD_KEYPAD = "_keypad";
	public static final String KEYBOARD_KEYPAD_PRIVATE = "_keypadPrivate";
	public static final String KEYBOARD_KEYPAD_TELE = "_keypadTele";
	public static final String KEYBOARD_KEYPAD_EXTEND = "_keypadExtend";
	
	private EditText etText;
	private TextView tvTitle;

	private int keyboard_type = InputType.TYPE_CLASS_TEXT;
	private boolean keyboard_password = false;
	private String text = null;
	private String string = null;

	/**
	 * Both must be zero for onClick to build a reply string; any nonzero value leaves the reply
	 * null, so only the raw text is reported.
	 */
	private int passwordProtected = 0;
	private short passwordChannel = 0;
	/**
	 * Holds the view id of the button last clicked, or 0 after update; onDismiss treats only the
	 * done id as success.
	 */
	private int pressedButton = 0;

	/**
	 * Builds the bundle that update and the two static helpers read back; the command name sits
	 * under a private key, so callers set it through this method.
	 */
	public static Bundle createBundle(int passwordProtected, short passwordChannel,
			String text, String name, String commandName) {
		Bundle bundle = new Bundle();
		bundle.putInt(PP, passwordProtected);
		bundle.putShort(PC, passwordChannel);
		bundle.putString(TITLE, name);
		bundle.putString(TEXT, text);
		bundle.putString(CMD, commandName);
		return bundle;
	}
	
	public static String popupNameForCommand(Bundle b) {
		String name = null;
		String cmd = null;
		if (b != null) {
			cmd = b.getString(KeyboardDialog.CMD);
		}
		
		if (cmd != null) {
			if (cmd.equalsIgnoreCase(KeyboardDialog.COMMAND_AKB) || 
					cmd.equalsIgnoreCase(KeyboardDialog.COMMAND_AKEYB)) {
				name = KeyboardDialog.KEYBOARD_KEYBOARD;
			} 
			else if (cmd.equalsIgnoreCase(KeyboardDialog.COMMAND_AKP) || 
					cmd.equalsIgnoreCase(KeyboardDialog.COMMAND_AKEYP)) {
				name = KeyboardDialog.KEYBOARD_KEYPAD;
			}
			else if (cmd.equalsIgnoreCase(KeyboardDialog.COMMAND_PKP) || 
					cmd.equalsIgnoreCase(KeyboardDialog.COMMAND_PKEYP)) {
				name = KeyboardDialog.KEYBOARD_KEYPAD_PRIVATE;
			}
			else if (cmd.equalsIgnoreCase(KeyboardDialog.COMMAND_EKP)) {
				name = KeyboardDialog.KEYBOARD_KEYPAD_EXTEND;
			}
			else if (cmd.equalsIgnoreCase(KeyboardDialog.COMMAND_TKP)) {
				name = KeyboardDialog.KEYBOARD_KEYPAD_TELE;
			} else if (cmd.equalsIgnoreCase(KeyboardDialog.COMMAND_SIP_USER_NAME) || 
						cmd.equalsIgnoreCase(KeyboardDialog.COMMAND_SIP_LOCAL_DOMAIN) || 
						cmd.equalsIgnoreCase(KeyboardDialog.COMMAND_SIP_STUN_SERVER) || 
						cmd.equalsIgnoreCase(KeyboardDialog.COMMAND_SIP_PASSWORD) || 
						cmd.equalsIgnoreCase(KeyboardDialog.COMMAND_SIP_PROXY) || 
						cmd.equalsIgnoreCase(KeyboardDialog.COMMAND_SIP_PORT_NUMBER)) {
				name = KeyboardDialog.KEYBOARD_KEYBOARD;
			}
		}
		return name;
	}
	
	public static boolean isCloseDialogCommand(Bundle bundle) {
		boolean closeDialog = false;
		String cmd = null;
		if (bundle != null) {
			cmd = bundle.getString(KeyboardDialog.CMD);
		}

		if (cmd != null) {
			if (cmd.equalsIgnoreCase(KeyboardDialog.COMMAND_AKR) || 
					cmd.equalsIgnoreCase(KeyboardDialog.COMMAND_AKEYR)) {
				closeDialog = true;
			}
		}
		return closeDialog;
	}

	private KeyboardDialog.DialogListener dialogListener = null;
	
	public KeyboardDialog() {
	}
	
	/**
	 * The listener is held only in a field, so an instance built through the no-arg constructor
	 * reports nothing on dismiss.
	 */
	public KeyboardDialog(KeyboardDialog.DialogListener dialogListener) {
		this.dialogListener = dialogListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomFragment);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Passing null makes update read the fragment arguments.
		update(null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View dialog = inflater
				.inflate(R.layout.keyboard, container, false);
		tvTitle = (TextView) dialog.findViewById(R.id.keyboard_title);
		etText = (EditText) dialog.findViewById(R.id.keyboard_entry);
		
		Button btn = (Button) dialog.findViewById(R.id.keyboard_abort);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both buttons route to the DialogInterface callback with the button's view id as
				// which and a null dialog, which onClick never reads.
				KeyboardDialog.this.onClick(null, v.getId());
			}
		});
		
		btn = (Button) dialog.findViewById(R.id.keyboard_done);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KeyboardDialog.this.onClick(null, v.getId());
			}
		});
		return dialog;
	}

	/**
	 * Writes to the title and entry views, so onCreateView must have run first. Every per-entry
	 * field is cleared before reading, so values from an earlier bundle never carry over; a
	 * missing key reads as 0 or null.
	 */
	public void update(Bundle bundle) {
		passwordProtected = 0;
		passwordChannel = 0;
		pressedButton = 0;
		String commandName = null;
		String title = null;
		String text = null;
		this.text = null;
		string = null;

		// An explicit bundle takes precedence; the fragment arguments are used only when none is
		// given.
		Bundle args = bundle == null ? getArguments() : bundle;
		if (args != null) {
			passwordProtected = args.getInt(PP);
			passwordChannel = args.getShort(PC);
			title = args.getString(TITLE);
			text = args.getString(TEXT);
			commandName = args.getString(CMD);
		}
		tvTitle.setText(title);
		etText.setText(text);

		setTypeByCommand(commandName);
		
		// Password entry adds the variation that matches the class: for @PKP the class is number,
		// so the field becomes number plus number-password; for a null command it becomes text
		// plus text-password.
		if (keyboard_password) {
			etText.setInputType(keyboard_type | (keyboard_type == InputType.TYPE_CLASS_NUMBER
					? InputType.TYPE_NUMBER_VARIATION_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
		}
		else {
			etText.setInputType(keyboard_type);
		}
		
		// The transformation masks the shown characters; setting it back to null shows plain text
		// again when a later update is not a password one.
		etText.setTransformationMethod(keyboard_password ? PasswordTransformationMethod.getInstance() : null);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Recorded before dismiss so onDismiss can tell the done button from abort or any other
		// close.
		pressedButton = which;
		switch (pressedButton) {
			case R.id.keyboard_done:
				text = etText.getText().toString();
				// Example: command @AKP with text 123 and both password fields zero gives prefix
				// KEYP- and reply KEYP-123; with either password field set, the reply stays null.
				if (passwordChannel == 0 && passwordProtected == 0) {
					string = getPrefix();
					if (string != null && text != null) {
						string = string + text;
					}
				}
				break;

			case R.id.keyboard_abort:
				if (passwordChannel == 0 && passwordProtected == 0) {
					string = sABORT;
				}
				break;
	
			default:
				break;
		}
		
		// Every path dismisses, which leads to onDismiss and the listener callback.
		dismiss();
	}

	private void setTypeByCommand(String commandName) {
		int type = InputType.TYPE_CLASS_TEXT;
		boolean password = false;
		if (commandName != null) {
			if (commandName.equalsIgnoreCase(COMMAND_AKP)
					|| commandName.equalsIgnoreCase(COMMAND_PKP)
					|| commandName.equalsIgnoreCase(COMMAND_AKEYP)) {
				type = InputType.TYPE_CLASS_NUMBER;
			} else if (commandName.equalsIgnoreCase(COMMAND_TKP)
						|| commandName.equalsIgnoreCase(COMMAND_EKP)) {
				type = InputType.TYPE_CLASS_PHONE;
			}
			if (commandName.equalsIgnoreCase(COMMAND_PKEYP)
					|| commandName.equalsIgnoreCase(COMMAND_PKP)) {
				password = true;
			}
			if (commandName.equalsIgnoreCase(COMMAND_SIP_USER_NAME)) {
				sipCommand = SIP_SETTING.USER_NAME;
			}
			else if (commandName.equalsIgnoreCase(COMMAND_SIP_PASSWORD)) {
				sipCommand = SIP_SETTING.PASSWORD;
			}
			else if (commandName.equalsIgnoreCase(COMMAND_SIP_LOCAL_DOMAIN)) {
				sipCommand = SIP_SETTING.LOCAL_DOMAIN;
			}
			else if (commandName.equalsIgnoreCase(COMMAND_SIP_PROXY)) {
				sipCommand = SIP_SETTING.PROXY_ADDRESS;
			}
			else if (commandName.equalsIgnoreCase(COMMAND_SIP_STUN_SERVER)) {
				sipCommand = SIP_SETTING.STUN_SERVER;
			}
			else if (commandName.equalsIgnoreCase(COMMAND_SIP_PORT_NUMBER)) {
				sipCommand = SIP_SETTING.PORT_NUMBER;

				type = InputType.TYPE_CLASS_NUMBER;
			}
		}
		else {
			password = true;	// set password if no name set.
		}
		if (keyboard_password != password) {
			keyboard_password = password;
		}
		if (keyboard_type != type) {
			keyboard_type = type;
		}
	}

	/**
	 * Repeats the password check, so it returns null whenever no reply is to be built; otherwise
	 * the prefix follows keyboard_type as last set by setTypeByCommand.
	 */
	private String getPrefix() {
		String prefix = null;
		if (passwordChannel == 0 && passwordProtected == 0) {
			switch (keyboard_type) {
				case InputType.TYPE_CLASS_PHONE:
				case InputType.TYPE_CLASS_NUMBER:
					prefix = sKEYP;
					break;
	
				default:
					prefix = sKEYB;
					break;
			}
		}
		return prefix;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {         
		super.onDismiss(dialog);
		if (dialogListener != null) {
			// A close by back press leaves pressedButton at 0 from update, so the listener gets
			// false with null text and reply; abort gives false with reply ABORT.
			dialogListener.onDialogDismissed(pressedButton == R.id.keyboard_done, passwordProtected, passwordChannel, text, string, sipCommand);
		}
	}
	
	public interface DialogListener {
		void onDialogDismissed(boolean donePressed, int passwordProtected, short passwordChannel, String inputText, String resultText, SIP_SETTING sipCommand);		
	}
}
