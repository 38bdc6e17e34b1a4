/*
 * A single shared dialog that collects text or a number and sends it back through the NetLinx
 * network manager; it is also used to ask for a button's password and to edit stored passwords.
 * init picks the input type from the command, sets sResult to an abort reply, fills in the title
 * and text, and posts show() to the app handler. Done replaces sResult with the KEYB- or KEYP-
 * prefix plus the typed text, or runs the password path, and then cancels the dialog. The cancel
 * listener sends sResult when it is not null. The password fields, which checkPassword or
 * setPassword fill in after init, move Done and cancel off that normal reply path.
 */
package com.weltero.tpcontrol.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.event.Port0Manager;
import com.weltero.tpcontrol.net.NetLinxNetworkManager;
import com.weltero.tpcontrol.xml.prj.Page;

import java.util.LinkedList;

public class KeyboardDialog
extends Dialog {

	public static final String BRADCAST_KEYBOARDDIALOG = "com.weltero.BRADCAST_KEYBOARDDIALOG";
	
	/**
	 * Names of keyboard and keypad pages; hideAllKeyboards and existPopupForCommand look them up
	 * in the project's page map.
	 */
	public static final String KEYBOARD_KEYBOARD = "_keyboard";
	public static final String KEYBOARD_KEYBOARD_PRIVATE = "_keyboardPrivate";
	public static final String KEYBOARD_KEYBOARD_VIRTUAL = "_keyboardVirtual";
	
	public static final String KEYBOARD_KEYPAD = "_keypad";
	public static final String KEYBOARD_KEYPAD_EXTEND = "_keypadExtend";
	public static final String KEYBOARD_KEYPAD_PRIVATE = "_keypadPrivate";
	public static final String KEYBOARD_KEYPAD_TELE = "_keypadTele";
	
	/**
	 * Commands are compared ignoring case, and each dash-suffixed form is treated the same as its
	 * bare form in setTypeByCommand and existPopupForCommand.
	 */
	public static final String COMMAND_AKB_ = "@AKB-";
	public static final String COMMAND_AKEYB_ = "AKEYB-";
	public static final String COMMAND_AKP_ = "@AKP-";
	public static final String COMMAND_AKEYP_ = "AKEYP-";
	public static final String COMMAND_PKP_ = "@PKP-";
	public static final String COMMAND_PKEYP_ = "PKEYP-";
	public static final String COMMAND_EKP_ = "@EKP-";
	public static final String COMMAND_TKP_ = "@TKP-";

	public static final String COMMAND_AKB = "@AKB";
	public static final String COMMAND_AKEYB = "AKEYB";
	public static final String COMMAND_AKP = "@AKP";
	public static final String COMMAND_AKEYP = "AKEYP";
	public static final String COMMAND_PKP = "@PKP";
	public static final String COMMAND_PKEYP = "PKEYP";
	/**
	 * The AKR commands are only recognised by isCloseDialogCommand; they pick no input type and no
	 * popup.
	 */
	public static final String COMMAND_AKR = "@AKR";
	public static final String COMMAND_AKEYR = "AKEYR";
	public static final String COMMAND_EKP = "@EKP";
	public static final String COMMAND_TKP = "@TKP";
	
	/**
	 * Reply prefixes: KEYP- is used for number and phone input and KEYB- for everything else;
	 * ABORT follows the prefix when no entry is confirmed.
	 */
	private static final String sKEYB = "KEYB-";
	private static final String sKEYP = "KEYP-";
	private static final String sABORT = "ABORT";
	
	/**
	 * volatile so the double-checked locking in getInstance never sees a half-built dialog.
	 */
	private static volatile KeyboardDialog instance = null;
	/**
	 * Cache for hideAllKeyboards; keyboards stays null when none of the seven pages exist.
	 */
	private static boolean keyboardsDefined=false;
	private static String[] keyboards;
	
	private TextView tvTitle;
	private EditText etText;
	/**
	 * Reply sent by the cancel listener; null means nothing is sent.
	 */
	private String sResult;
	private int keyboard_type = InputType.TYPE_CLASS_TEXT;
	private boolean keyboard_password = false;
	private String password_character = "*";
	/**
	 * Password state: a null component with index 0 means ordinary entry, a null component with a
	 * nonzero index means a stored password is being edited, and a set component means a protected
	 * touch is waiting for the right password.
	 */
	private AbstractComponent passwordAbstractComponent = null;
	private TouchEvent passwordMotionEvent = null;
	private short passwordIndex = 0;

	/**
	 * Only this constructor and the command constructor call build; dialogs made by the theme or
	 * cancel-listener constructors have null tvTitle and etText, so init must not be called on
	 * them.
	 */
	public KeyboardDialog(Context context) {
		super(context);
		this.build();
	}

	public KeyboardDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Builds the views and calls init at once, which queues the dialog to be shown.
	 */
	public KeyboardDialog(Context context, String command, String sInitText, String sTitle) {
		super(context);
		this.build();
		this.init(command,sInitText, sTitle);
	}

	public KeyboardDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	/**
	 * The first call checks the project pages for the seven keyboard names in a fixed order and
	 * caches the ones found as an array; later calls reuse that cache until destroy clears it. If
	 * the scan throws, keyboardsDefined stays false, so the next call scans again. Every call then
	 * closes the shared dialog without sending a reply and returns the cached names, or null when
	 * none exist.
	 */
	public static String[] hideAllKeyboards()
	{
		if (!KeyboardDialog.keyboardsDefined)
		{
			try{
				LinkedList<String> lstKeyboards = new LinkedList<String>();
				if (AppContext.getInstance().getTp4Data().getProject().getPages().get(KEYBOARD_KEYBOARD)!=null)
					lstKeyboards.add(KEYBOARD_KEYBOARD);
				
				if (AppContext.getInstance().getTp4Data().getProject().getPages().get(KEYBOARD_KEYBOARD_PRIVATE)!=null)
					lstKeyboards.add(KEYBOARD_KEYBOARD_PRIVATE);
				
				if (AppContext.getInstance().getTp4Data().getProject().getPages().get(KEYBOARD_KEYBOARD_VIRTUAL)!=null)
					lstKeyboards.add(KEYBOARD_KEYBOARD_VIRTUAL);
				
				if (AppContext.getInstance().getTp4Data().getProject().getPages().get(KEYBOARD_KEYPAD)!=null)
					lstKeyboards.add(KEYBOARD_KEYPAD);
				
				if (AppContext.getInstance().getTp4Data().getProject().getPages().get(KEYBOARD_KEYPAD_EXTEND)!=null)
					lstKeyboards.add(KEYBOARD_KEYPAD_EXTEND);
				
				if (AppContext.getInstance().getTp4Data().getProject().getPages().get(KEYBOARD_KEYPAD_PRIVATE)!=null)
					lstKeyboards.add(KEYBOARD_KEYPAD_PRIVATE);
				
				if (AppContext.getInstance().getTp4Data().getProject().getPages().get(KEYBOARD_KEYPAD_TELE)!=null)
					lstKeyboards.add(KEYBOARD_KEYPAD_TELE);
				
				// For example, if only _keyboard and _keypad exist, the array is {"_keyboard",
				// "_keypad"}, in the order of the checks above.
				if (lstKeyboards.size()>0)
				{
					int i = 0;
					KeyboardDialog.keyboards = new String[lstKeyboards.size()];
					
					for (String strKb:lstKeyboards)
						KeyboardDialog.keyboards[i++] = strKb;
				}
			KeyboardDialog.keyboardsDefined = true;			
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		KeyboardDialog.getInstance().close();
		
		return KeyboardDialog.keyboards;
	}
	
	/**
	 * The dialog is created lazily with the application's context, under a class lock checked
	 * twice so that only one instance is built.
	 */
	public static KeyboardDialog getInstance() {
		
		if(instance == null) {
			synchronized (KeyboardDialog.class) {
				if (instance == null) {
					instance = new KeyboardDialog(AppContext.getInstance()
							.getContext());
				}
			}
		}
		return instance;
	}
	
	/**
	 * Clears both the singleton and the keyboard cache, so the next getInstance and
	 * hideAllKeyboards calls build them again.
	 */
	public void destroy() {
		KeyboardDialog.instance.dismiss();
		KeyboardDialog.instance = null;

		KeyboardDialog.keyboardsDefined = false;
		KeyboardDialog.keyboards = null;
	}
	
	private void build() {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setContentView(R.layout.keyboard);
		
		tvTitle = (TextView) this.findViewById(R.id.keyboard_title);
		etText = (EditText) this.findViewById(R.id.keyboard_entry);
		
		Button btAbort = (Button) this.findViewById(R.id.keyboard_abort);
		// Abort only cancels; the listener then sends sResult, which still holds the prefix plus
		// ABORT set by init.
		btAbort.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KeyboardDialog.this.cancel();
			}
		});
		
		Button btDone = (Button) this.findViewById(R.id.keyboard_done);
		btDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ordinary entry: the abort reply is replaced by the prefix plus the text, e.g. a
				// number keypad with "42" typed gives "KEYP-42".
				if ((KeyboardDialog.this.passwordAbstractComponent==null) && (KeyboardDialog.this.passwordIndex==0))
				{
					switch (KeyboardDialog.this.keyboard_type) {
					case InputType.TYPE_CLASS_NUMBER:
					case InputType.TYPE_CLASS_PHONE:
						KeyboardDialog.this.sResult = KeyboardDialog.sKEYP;
						break;
					default:
						KeyboardDialog.this.sResult = KeyboardDialog.sKEYB;
						break;
					}
					KeyboardDialog.this.sResult += etText.getText();
				}
				else
				{
					// Editing a stored password (set up by setPassword): the text is saved under
					// the index, and sResult is set to null so cancel sends nothing to the
					// network.
					if (KeyboardDialog.this.passwordAbstractComponent == null)
					{
						KeyboardDialog.this.setPasswordByIndex(KeyboardDialog.this.passwordIndex, etText.getText().toString());
						KeyboardDialog.this.sResult = null;
					}
					else
					{
						// Checking a password: the held touch resumes with fromPassword true when
						// no password is stored or the text matches; on a mismatch the dialog just
						// closes and the press is dropped.
						try{
							String strPassword = KeyboardDialog.this.getPasswordByIndex(KeyboardDialog.this.passwordIndex);
							
							if ( (strPassword==null) || (strPassword.equals(etText.getText().toString())) )
								KeyboardDialog.this.passwordAbstractComponent.onTouchEventContinue(KeyboardDialog.this.passwordMotionEvent, true);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
				KeyboardDialog.this.cancel();
			}
		});
		
		// Runs for Abort, Done, close and any other cancel. In ordinary mode it sends sResult
		// through the package factory's createString; while a protected touch is pending it only
		// clears the password state and sends nothing.
		this.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				try {
					if (KeyboardDialog.this.passwordAbstractComponent == null)
					{
						final String result = ((KeyboardDialog) dialog).getResult();
						if(result != null) {
							final byte[] data = NetLinxNetworkManager.getInstance().getPackageFactory()
									.createString((short)1, result);
							NetLinxNetworkManager.getInstance().sendPackage(data);
						}
					}
					else
					{
						KeyboardDialog.this.clearPasswordComponents();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	public String getResult() {
		return this.sResult;
	}
	
	/**
	 * Returns false when no password is stored for the index, so the caller goes on with the
	 * touch. Otherwise it opens the masked private keypad, keeps the button and event for the Done
	 * handler, and returns true so the caller stops; any exception also returns true.
	 */
	public boolean checkPassword(int iPasswordIndex, AbstractComponent btn, TouchEvent eMotionEvent)
	{
		try{
			String strPassword = this.getPasswordByIndex((short)iPasswordIndex);
			if (strPassword == null)
				return false;
			
			// init has to come first because it calls clearPasswordComponents, which would wipe
			// the three fields set below.
			this.init(KeyboardDialog.COMMAND_PKP, null, this.getContext().getResources().getString(R.string.keboarddialog_password));
			this.passwordAbstractComponent = btn;
			this.passwordMotionEvent = eMotionEvent;
			this.passwordIndex = (short)iPasswordIndex;
			
			return true;
		}
		catch (Exception e)
		{
			return true;
		}
	}
	
	/**
	 * Maps the channel to a 1-based password index counted from CP_Password1_Set (CP_Password1_Set
	 * + 2 gives 3). It opens the masked keypad with the current password already filled in, and
	 * sets the index after init because init resets it to 0.
	 */
	public void setPassword(short password_channel) {
		final short passwordIndex = (short)((password_channel - Port0Manager.CP_Password1_Set) + 1);
		final String strPass = KeyboardDialog.this.getPasswordByIndex(passwordIndex);
		final String title = this.getContext().getResources().getString(this.getStringIndex(passwordIndex, true));
		this.init(KeyboardDialog.COMMAND_PKEYP, strPass, title);
		this.passwordIndex = passwordIndex;
	}

	public void init(String command, String sInitText, String sTitle) {
		// Every init starts in ordinary-entry mode; callers that need password state set it
		// afterwards.
		this.clearPasswordComponents();
		this.setTypeByCommand(command);
		
		// The default reply is an abort, so closing without Done reports it: "@AKP" gives
		// "KEYP-ABORT" and a null command gives "KEYB-ABORT".
		switch (this.keyboard_type) {
		case InputType.TYPE_CLASS_NUMBER:
		case InputType.TYPE_CLASS_PHONE:
			KeyboardDialog.this.sResult = KeyboardDialog.sKEYP;
			break;
		default:
			KeyboardDialog.this.sResult = KeyboardDialog.sKEYB;
			break;
		}
		KeyboardDialog.this.sResult += KeyboardDialog.sABORT;

		etText.setInputType(this.keyboard_type);
		if (this.keyboard_password)
			etText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		else
			etText.setTransformationMethod(null);
		tvTitle.setText(sTitle);
		etText.setText(sInitText);
		// Puts the cursor after the initial text.
		etText.setSelection((etText.getText().toString().length()));
		// The show is posted only when the dialog is hidden; calling init on an open dialog just
		// updates its title, text and mode in place.
		if (!this.isShowing()) {
			AppContext.getInstance().getHandler().post(new Runnable() {
				public void run() {
					KeyboardDialog.this.show();
				}
			});
		}
	}
	
	/**
	 * Null or unknown commands give plain text without masking. The AKP, AKEYP, PKP and PKEYP
	 * forms give a number class, the TKP and EKP forms give a phone class, and only the PKP and
	 * PKEYP forms also turn on masking.
	 */
	private void setTypeByCommand(final String strCommand)
	{
		int iKeyboard_type = InputType.TYPE_CLASS_TEXT;
		boolean bKeyboard_password = false;
		
		if (strCommand!= null)
		{
			if (strCommand.equalsIgnoreCase(KeyboardDialog.COMMAND_AKP) ||
					strCommand.equalsIgnoreCase(KeyboardDialog.COMMAND_PKP) ||
					strCommand.equalsIgnoreCase(KeyboardDialog.COMMAND_PKEYP) ||
					strCommand.equalsIgnoreCase(KeyboardDialog.COMMAND_AKEYP) ||
					strCommand.equalsIgnoreCase(KeyboardDialog.COMMAND_AKP_) ||
					strCommand.equalsIgnoreCase(KeyboardDialog.COMMAND_PKP_) ||
					strCommand.equalsIgnoreCase(KeyboardDialog.COMMAND_PKEYP_) ||
					strCommand.equalsIgnoreCase(KeyboardDialog.COMMAND_AKEYP_) )
			iKeyboard_type = InputType.TYPE_CLASS_NUMBER;
			else if (strCommand.equalsIgnoreCase(KeyboardDialog.COMMAND_TKP) ||
					strCommand.equalsIgnoreCase(KeyboardDialog.COMMAND_EKP) ||
					strCommand.equalsIgnoreCase(KeyboardDialog.COMMAND_TKP_) ||
					strCommand.equalsIgnoreCase(KeyboardDialog.COMMAND_EKP_) )
				iKeyboard_type = InputType.TYPE_CLASS_PHONE;
			
			if (strCommand.equalsIgnoreCase(KeyboardDialog.COMMAND_PKP) ||
					strCommand.equalsIgnoreCase(KeyboardDialog.COMMAND_PKEYP) ||
					strCommand.equalsIgnoreCase(KeyboardDialog.COMMAND_PKP_) ||
					strCommand.equalsIgnoreCase(KeyboardDialog.COMMAND_PKEYP_))
				bKeyboard_password = true;
		}
		
		if (this.keyboard_password != bKeyboard_password)
			this.keyboard_password = bKeyboard_password;
		
		if (this.keyboard_type != iKeyboard_type)
			this.keyboard_type = iKeyboard_type;
	}
	
	public static boolean isCloseDialogCommand(String strCommand)
	{
		boolean bCommand = false;
		if (strCommand!=null)
			if ((strCommand.equalsIgnoreCase(KeyboardDialog.COMMAND_AKR) ||
					strCommand.equalsIgnoreCase(KeyboardDialog.COMMAND_AKEYR)))
				bCommand = true;
		
		return bCommand;
	}
	
	public void close()
	{
		if (this.isShowing())
		{
			// sResult is cleared before cancel so the listener sends nothing; closing a hidden
			// dialog does nothing.
			this.sResult = null;
			this.cancel();
		}
	}
	
	public static String existPopupForCommand(String strCommand)
	{
		String popupName = null;
		
		if (strCommand!=null)
		{
			if (strCommand.equalsIgnoreCase(KeyboardDialog.COMMAND_AKB) ||
					strCommand.equalsIgnoreCase(KeyboardDialog.COMMAND_AKEYB) ||
					strCommand.equalsIgnoreCase(KeyboardDialog.COMMAND_AKB_) ||
					strCommand.equalsIgnoreCase(KeyboardDialog.COMMAND_AKEYB_) )
				popupName = KeyboardDialog.KEYBOARD_KEYBOARD;
			else if (strCommand.equalsIgnoreCase(KeyboardDialog.COMMAND_AKP) ||
					strCommand.equalsIgnoreCase(KeyboardDialog.COMMAND_AKEYP) ||
					strCommand.equalsIgnoreCase(KeyboardDialog.COMMAND_AKP_) ||
					strCommand.equalsIgnoreCase(KeyboardDialog.COMMAND_AKEYP_) )
				popupName = KeyboardDialog.KEYBOARD_KEYPAD;
			else if (strCommand.equalsIgnoreCase(KeyboardDialog.COMMAND_PKP) ||
					strCommand.equalsIgnoreCase(KeyboardDialog.COMMAND_PKEYP) ||
					strCommand.equalsIgnoreCase(KeyboardDialog.COMMAND_PKP_) ||
					strCommand.equalsIgnoreCase(KeyboardDialog.COMMAND_PKEYP_) )
				popupName = KeyboardDialog.KEYBOARD_KEYPAD_PRIVATE;
			else if (strCommand.equalsIgnoreCase(KeyboardDialog.COMMAND_EKP) ||
					strCommand.equalsIgnoreCase(KeyboardDialog.COMMAND_EKP_) )
				popupName = KeyboardDialog.KEYBOARD_KEYPAD_EXTEND;
			else if (strCommand.equalsIgnoreCase(KeyboardDialog.COMMAND_TKP) ||
					strCommand.equalsIgnoreCase(KeyboardDialog.COMMAND_TKP_) )
				popupName = KeyboardDialog.KEYBOARD_KEYPAD_TELE;
		}
		
		if (popupName!=null)
		{
			Page popup = AppContext.getInstance().getTp4Data().getProject().getPages().get(popupName);
			if ((popup==null) || (!popup.isPopup()))
				popupName = null;
		}
		
		return popupName;
	}
	
	private void clearPasswordComponents() {
		this.passwordAbstractComponent = null;
		this.passwordMotionEvent = null;
		this.passwordIndex = 0;
	}
	
	
	/**
	 * Reads the password from the default shared preferences, using the key resource for the index
	 * and falling back to pref_password_default. An empty string, a null value or any exception
	 * gives null, which callers treat as no password.
	 */
	private String getPasswordByIndex(short iPassword) {
		try{
			int iString = this.getStringIndex(iPassword, false);
			
			String strPassword = null;
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getContext());
			strPassword = prefs.getString(this.getContext().getResources().getString(iString), this.getContext().getResources().getString(R.string.pref_password_default));
			
			if (strPassword == null)
				return strPassword;
			else
				if (strPassword.length()<1)
					strPassword = null;
			
			return strPassword;
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	/**
	 * Saves at once with commit; an empty text is stored as given, and getPasswordByIndex then
	 * reads it back as no password.
	 */
	private void setPasswordByIndex(short iPassword, String strPassword) {
		try {
			
			int iString = this.getStringIndex(iPassword, false);
			
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.getContext());
			SharedPreferences.Editor editor = settings.edit();
			
			editor.putString(this.getContext().getResources().getString(iString), strPassword);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Maps indexes 2 to 5 to their own key or title resource; any other index, 0 included, falls
	 * back to password 1.
	 */
	private int getStringIndex(short iPasswordIndex, boolean bTitle)
	{
		int iString = 0;
		
		if (bTitle)
			iString = R.string.pref_password_1;
		else
			iString = R.string.key_password_1;
		
		switch (iPasswordIndex) {
			case 2:
				if (bTitle)
					iString = R.string.pref_password_2;
				else
					iString = R.string.key_password_2;
				break;
			case 3:
				if (bTitle)
					iString = R.string.pref_password_3;
				else
					iString = R.string.key_password_3;
				break;
			case 4:
				if (bTitle)
					iString = R.string.pref_password_4;
				else
					iString = R.string.key_password_4;
				break;
			case 5:
				if (bTitle)
					iString = R.string.pref_password_5;
				else
					iString = R.string.key_password_5;
				break;
		}
		
		return iString;
	}
}
