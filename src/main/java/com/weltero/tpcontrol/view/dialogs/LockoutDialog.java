/*
 * Lockout popup that lets the user switch Wi-Fi, Bluetooth and, below KitKat, airplane mode, and
 * guards a further action behind a PIN. The checkbox listeners set up in onCreateView act on the
 * system straight away, and update, run on each resume, sets the boxes from the current system
 * state. The positive button first swaps the checkbox panel for the PIN panel; pressed again, it
 * compares the entry with the PIN stored in the preferences and, on a match, opens settings or
 * quits the main activity depending on forSettings. The second positive press, whatever the PIN,
 * and every other button dismiss the dialog.
 */
package com.weltero.tpcontrol.view.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.activities.MainActivity;
import com.weltero.tpcontrol.utils.ActivityUtils;
import com.weltero.tpcontrol.utils.Logger;

public class LockoutDialog extends DialogFragment implements DialogInterface.OnClickListener {

	public final static String TAG = "LockoutDialog";

	/**
	 * Set in onCreateView; update and the listeners rely on them being there.
	 */
	CheckBox cbAirMode = null;
	CheckBox cbBlueTooth = null;
	CheckBox cbWifi = null;

	/**
	 * The no-arg constructor defaults to opening settings. The other one keeps its choice in the
	 * arguments, which an instance recreated by the system gets back in onCreate.
	 */
	private boolean forSettings = true;
	private LinearLayout layoutPin = null;
	private LinearLayout layoutCheck = null;
	
	private EditText editPin = null;
	private Button buttonOk = null;
	
	public LockoutDialog() {
		this.forSettings = true;
	}

	/**
	 * Stores the choice both in the field and in the arguments under forSettings, which onCreate
	 * reads back.
	 */
	public LockoutDialog(boolean forSettings) {
		this.forSettings = forSettings;
		Bundle arguments = new Bundle();
		arguments.putBoolean("forSettings", forSettings);
		setArguments(arguments);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.i("onCreate " + savedInstanceState);
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// Defaults to true when the key is absent.
			forSettings = getArguments().getBoolean("forSettings", true);
		}
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomFragment);
	}

	@Override
	public void onResume() {
		Logger.i("onResume");
		super.onResume();
		update(null);
	}
	
	@Override
	public void onDestroy() {
		Logger.i("onDestroy");
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.i("onCreateView");

		View dialog = inflater
				.inflate(R.layout.custom_dialog_content_lockout_settings, container, false);

		layoutCheck =  (LinearLayout) dialog.findViewById(R.id.checkLayer);
		layoutPin =  (LinearLayout) dialog.findViewById(R.id.pinLayer);

		editPin = (EditText) dialog.findViewById(R.id.editTextPin);

		cbWifi =  (CheckBox) dialog.findViewById(R.id.checkBoxWiFi);
		cbAirMode =  (CheckBox) dialog.findViewById(R.id.checkBoxAirplaneMode);
		cbBlueTooth =  (CheckBox) dialog.findViewById(R.id.checkBoxBlueTooth);

		// Each change of the box is applied to the radio at once, with no confirm step.
		cbWifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				WifiManager wifiManager = (WifiManager) Application.getContext().getSystemService(Context.WIFI_SERVICE);
				if (wifiManager != null) {
					wifiManager.setWifiEnabled(isChecked);
				}		
			}
		});		

		// Fetched once when the view is built and captured by the listener below.
		final BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
	    
		cbBlueTooth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// A device without Bluetooth has no adapter to switch.
				if (mBtAdapter == null) {
					return;
				}
				if (isChecked) {
					mBtAdapter.enable();
				}
				else {
					mBtAdapter.disable();
				}
			}
		});		

		// From KitKat on the airplane box is disabled, so only older versions get a listener that
		// writes the setting.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			cbAirMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// With airplane mode on, the Wi-Fi and Bluetooth boxes are locked; turning it
					// off unlocks them.
					cbWifi.setEnabled(!isChecked);
					cbBlueTooth.setEnabled(!isChecked);
	
					// The setting follows the box, so update() setting the box to the stored value
					// leaves the setting as it is.
					Settings.System.putInt(Application.getContext().getContentResolver(),
									Settings.System.AIRPLANE_MODE_ON, isChecked ? 1 : 0);
					// The Wi-Fi box is then set again from the radio state after the airplane
					// change.
					WifiManager wifiManager = (WifiManager) Application.getContext().getSystemService(Context.WIFI_SERVICE);
					if (wifiManager != null) {
						cbWifi.setChecked(wifiManager.isWifiEnabled());
					}
				}
			});    
		}
		else {
			cbAirMode.setEnabled(false);
		}

		buttonOk = (Button) dialog.findViewById(R.id.positiveButton);
		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LockoutDialog.this.onClick(null,v.getId());
			}
		});

		Button btn = (Button) dialog.findViewById(R.id.negativeButton);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LockoutDialog.this.onClick(null,v.getId());
			}
		});
		
		return dialog;
	}

	/**
	 * Needs the views from onCreateView. setChecked calls a box's listener only when its state
	 * changes, and the listener then writes that same current state back to the system.
	 */
	public void update(Bundle bundle) {
		boolean airMode = Settings.System.getInt( 
				Application.getContext().getContentResolver(),
					Settings.System.AIRPLANE_MODE_ON, 0) == 1;
		cbAirMode.setChecked(airMode);

		final BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
	    cbBlueTooth.setChecked(mBtAdapter != null && mBtAdapter.isEnabled());

		WifiManager wifiManager = (WifiManager) Application.getContext().getSystemService(Context.WIFI_SERVICE);
		cbWifi.setChecked(wifiManager.isWifiEnabled());
		// The boxes are only disabled here; unlocking them when airplane mode goes off happens in
		// the airplane box listener.
		if (airMode) {
			cbWifi.setEnabled(false);
			cbBlueTooth.setEnabled(false);
		}
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case R.id.positiveButton:
			// The first press moves to the PIN step: the check panel hides, the PIN panel shows
			// and the button label changes.
			if (layoutCheck.getVisibility() == View.VISIBLE) {
				layoutCheck.setVisibility(View.GONE);
				layoutPin.setVisibility(View.VISIBLE);
				editPin.requestFocus();
		    	buttonOk.setText(R.string.s0);
		    	// A synthetic press and release at (0, 0) makes the PIN field behave as if the
		    	// user had tapped it.
		    	editPin.dispatchTouchEvent( MotionEvent.obtain(SystemClock.uptimeMillis(),
		    			SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN,
		    			0f, 0f, 0) );
		    	editPin.dispatchTouchEvent( MotionEvent.obtain(SystemClock.uptimeMillis(),
		    			SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
		    			0f, 0f, 0) );
			}
			else {
				String pin = editPin.getText().toString();
				// A wrong PIN falls through to dismiss with nothing else done.
				if (pin.equals(Application.getPreferences().getPinForMenu())) {
			    	if (forSettings) {
			    		ActivityUtils.showSettings(getActivity());		        		
			    	}
			    	else {
			    		Activity activity = getActivity();
						// Quitting applies only when the host is MainActivity; any other host just
						// sees the dialog close.
						if (activity != null && activity instanceof MainActivity) {
							((MainActivity)activity).quit();
						}						
			    	}
				}
				this.dismiss();				
			}
			break;
		// The negative button, and any other id, close the dialog without further action.
		default:
			this.dismiss();
			break;
		}
	}
}
