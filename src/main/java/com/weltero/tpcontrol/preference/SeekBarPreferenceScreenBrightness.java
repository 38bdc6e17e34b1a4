/*
 * Shows a seek bar dialog that sets both the system screen brightness setting and the brightness
 * of the current window. The constructor takes the window from the activity held by AppContext, so
 * that activity must exist when the preference is inflated. Binding the dialog loads the saved
 * system brightness into the bar. Each progress change writes a value clamped to at least 20 into
 * Settings.System, and writes the same value, scaled to 0–1, into the window's layout params.
 */
package com.weltero.tpcontrol.preference;

import android.content.ContentResolver;
import android.content.Context;
import android.preference.DialogPreference;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.R;

public class SeekBarPreferenceScreenBrightness extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	private SeekBar brightBar;
	private ContentResolver cResolver;
	private Window window;
	private int brightness;
	private Context contextt;

	public SeekBarPreferenceScreenBrightness(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.seekbar_dialog);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
		contextt = context;
		// The window is fixed at construction, so brightness changes go to whichever activity was
		// current at that moment.
		window = AppContext.getInstance().getActivity().getWindow();
	}

	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);
		brightBar = getSeekBar(v);
		brightBar.setMax(255);
		brightBar.setKeyProgressIncrement(1);
		cResolver = contextt.getContentResolver();
		try {
			// If the setting is missing, brightness keeps its earlier value (0 on the first bind),
			// and the bar starts there.
			brightness = Settings.System.getInt(cResolver,
					Settings.System.SCREEN_BRIGHTNESS);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		brightBar.setProgress(brightness);
		// The listener is attached after setProgress, so loading the initial value does not write
		// it back to the system.
		brightBar.setOnSeekBarChangeListener(this);
	}

	protected static SeekBar getSeekBar(View dialogView) {
		return (SeekBar) dialogView.findViewById(R.id.sbpSeekBar);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

		// keep a minimum brightness so the screen never goes fully dark
		if(progress <= 20) { 
			brightness= 20;
			}else {
				brightness = progress;
		}
		Settings.System.putInt(cResolver, android.provider.Settings.System.SCREEN_BRIGHTNESS, brightness);
		WindowManager.LayoutParams layoutpars = window.getAttributes();
        // Scales 0–255 to the window's 0–1 range: 128 gives about 0.502, and the floor of 20 gives
        // about 0.078.
        layoutpars.screenBrightness = brightness / (float) 255;
        window.setAttributes(layoutpars);

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	/**
	 * Sets only the window brightness, already on the 0–1 scale, without touching the system
	 * setting.
	 */
	public void setBright(float value) {
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.screenBrightness = value;
		window.setAttributes(lp);
	}

}
