/*
 * Keeps the activity window brightness in step with a port 0 panel brightness level. A level
 * change in the range 0–100 becomes a window brightness of 0.01–1, and the value is also written
 * as text to the brightness buttons. start seeds the level from the Android system brightness.
 * attachUi and detachUi set the window that brightness applies to, so a value set while no
 * activity is attached is stored and applied on the next attach or restoreBrightness.
 */
package com.weltero.tpcontrol.tp4.manager;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.activities.MainActivity;
import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.utils.ModelsHelper;
import com.weltero.tpcontrol.tp4.view.Tp4Layout;
import com.weltero.tpcontrol.utils.Logger;

import java.util.ArrayList;

public final class BrightnessManager implements UIDependantManager, PortCodeConstants, LevelManager.LevelChangeListener {

	private final LevelManager.LevelInfo brightnessLevelInfo;
	private final ArrayList<ButtonModel> buttonModels;
	/**
	 * Starts at 0, which setBrightness raises to 0.01 if an activity attaches before any level
	 * change.
	 */
	private float brightness;

	@Override
	public void onLevelChange(Integer portCode, int levelValue) {
		// Values outside 0–100 are ignored and leave the stored brightness unchanged; for example,
		// 40 becomes 0.4 and the text "40".
		if (levelValue >= 0 && levelValue <= 100) {
			brightness = levelValue / 100f;
			setBrightness(brightness);
			ModelsHelper.setText(buttonModels, Integer.toString(Math.round(levelValue)));
		}
	}

	public BrightnessManager (Tp4Player player) {

	    buttonModels = player.tp4Project.buttonModels.get(ModelsHelper.createPortCode((short) 0, ADDRESS_CODE_PANEL_SETUP_BRIGHTNESS));
	    brightnessLevelInfo = player.levelManager.getLevelInfo(ModelsHelper.createPortCode((short) 0, LEVEL_CODE_PANEL_SETUP_BRIGHTNESS));

	}

	@Override
	public void start(Context context) {
		brightnessLevelInfo.addLevelChangeListener(this);
		// pri startu nacti jas systemu android
		ContentResolver mResolver = Application.getContext().getContentResolver();
		int sysBrightness = 50;
		try {
			// The system setting runs 0–255 and integer arithmetic rescales it, e.g. 128*100/255 =
			// 50; if the setting is missing, the default 50 is kept.
			sysBrightness = Settings.System.getInt(mResolver, Settings.System.SCREEN_BRIGHTNESS) * 100 / 255;
		} catch (Settings.SettingNotFoundException e) {
			Logger.w(e);
		}
		brightnessLevelInfo.setValue(sysBrightness);
	}

	/**
	 * Pripojeni aktivity, na jejiz okno se nastavuje jas. Ihned se pouzije aktualni jas.
	 */
	@Override
	public void attachUi(Tp4Layout frameLayout, MainActivity activity) {
		this.activity = activity;
		setBrightness (brightness);
	}

	private Activity activity;

	@Override
	public void detachUi() {
		activity = null;
	}

	@Override
	public void stop(){
		brightnessLevelInfo.removeLevelChangeListener(this);
	}

	/**
	 * Nastaveni jasu okna aktivity, hodnota se omezi na rozsah 0.01-1.
	 */
	public void setBrightness(float brightness) {
		float brightnessCriteria = brightness;

		// Zero or negative becomes 0.01 rather than 0.
		if (brightnessCriteria <= 0)
			brightnessCriteria = 0.01f;
		if (brightnessCriteria > 1)
			brightnessCriteria = 1f;

		if (activity != null) {
			Window window = activity.getWindow();
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.screenBrightness = brightnessCriteria;
			window.setAttributes(lp);
		}
	}

	public void restoreBrightness() {
		setBrightness(brightness);
	}
}
