/*
 * Keeps four color channels (hue, saturation, lightness, opacity), set through port-0 level codes
 * by joysticks and bargraphs. After every change it derives an ARGB color from them.
 * handleColorPickerEvent dispatches BCF events on port 0 to three address codes: two receive a
 * pure hue color and the final-color code receives the composed color. initColorComponent applies
 * the same choice directly to one element's model. initLevels resets the channels and publishes
 * them through LevelManager. The single instance is created lazily with double-checked locking.
 */
package com.weltero.tpcontrol.event;

import android.graphics.Color;

import com.weltero.tpcontrol.command.Command;
import com.weltero.tpcontrol.command.InternalCommand;
import com.weltero.tpcontrol.level.LevelManager;
import com.weltero.tpcontrol.view.AbstractBargraph;
import com.weltero.tpcontrol.view.AbstractElement;
import com.weltero.tpcontrol.view.Joystick;

import java.io.Serializable;
import java.util.Collections;

public class ColorPickerManager implements Port0Manager {

	private static volatile ColorPickerManager INSTANCE = null;
	
	/**
	 * Channel values on the 0 to 255 scale used by updateFinalColor and getPureColor.
	 */
	private int hue;
	private int saturation;
	private int lightness;
	private int opacity;
	
	/**
	 * Cached ARGB result of updateFinalColor, refreshed by initLevels and setValue.
	 */
	private int finalColor;
	
	public static ColorPickerManager getInstance() {
		if (INSTANCE == null) {
			synchronized (ColorPickerManager.class) {
				if (INSTANCE == null) {
					INSTANCE = new ColorPickerManager();
				}
			}
		}
		return INSTANCE;
	}
	
	/**
	 * Hue 0, full saturation and lightness 127 start the picker near pure red at full opacity.
	 */
	public void initLevels() {
		hue = 0;
		saturation = 255;
		lightness = 127;
		opacity = 255;
		updateFinalColor();
		// Publishing the defaults lets level-bound controls start at the same values held here.
		LevelManager.getInstance().setLevel(PORT_0, LP_HueValue, hue);
		LevelManager.getInstance().setLevel(PORT_0, LP_SaturationValue, saturation);
		LevelManager.getInstance().setLevel(PORT_0, LP_BrightnessValue, lightness);
		LevelManager.getInstance().setLevel(PORT_0, LP_OpacityValue, opacity);
	}
	
	public static boolean isColorPickerLevelActor(final AbstractElement element) {
		final boolean result;
		// Only these element kinds count as color actors, whatever their level binding says.
		if (element instanceof Joystick || element instanceof AbstractBargraph) {
			final Short levelPort = element.getXMLModel().getLevelPort();
			final Short levelCode = element.getXMLModel().getLevelCode();
			result = levelPort != null && levelPort.shortValue() == 0 && isLevelCodeValid(levelCode);
		} else {
			result = false;
		}
		return result;
	}
	
	public static boolean isColorPickerReceiver(final AbstractElement element) {
		final Short addressPort = element.getXMLModel().getAddressPort();
		final Short addressCode = element.getXMLModel().getAddressCode();
		return addressPort != null && addressPort.shortValue() == 0 && addressCode != null && addressCode.shortValue() >= AP_BrightnessLevelColor && addressCode.shortValue() <= AP_FinalColor;
	}
	
	public void setValue(final Short levelCode, final int level) {
		if (isLevelCodeValid(levelCode)) {
			switch(levelCode) {
			case LP_HueValue:
				// The remainder wraps large levels, so 300 becomes 44; a negative level stays
				// negative, since Java's % keeps the sign.
				hue = level % 256;
				break;
			case LP_SaturationValue:
				saturation = level % 256;
				break;
			case LP_BrightnessValue:
				lightness = level % 256;
				break;
			case LP_OpacityValue:
				opacity = level % 256;
				break;
			}
			// The color is recomputed after any valid code, even if the value did not change.
			updateFinalColor();
		}
	}
	
	private void handleEvent(final Short code, final int color) {
		Event event = new Event();
		event.setAddressPort(PORT_0);
		// A singleton-list iterator targets exactly one address code and can be walked only once.
		event.setAddressCodeRange(Collections.singletonList(code).iterator());
		event.setCommand(Command.BCF);
		event.getParams().put("color", color);
		// The cast satisfies the Serializable value type; the list names state 0 as the one to
		// recolor.
		event.getParams().put("states", (Serializable) Collections.singletonList((short) 0));
		EventDispatcher.getInstance().dispatchEvent(event);
	}
	
	public void handleColorPickerEvent() {
		handleEvent(AP_BrightnessLevelColor, getPureColor());
		handleEvent(AP_OpacityLevelColor, getPureColor());
		handleEvent(AP_FinalColor, finalColor);
	}
	
	public void initColorComponent(AbstractElement element) {
		int color = 0;
		// An address code outside these three leaves color 0, which is transparent black.
		switch (element.getXMLModel().getAddressCode()) {
		case AP_BrightnessLevelColor:
		case AP_OpacityLevelColor:
			color = getPureColor();
			break;
		case AP_FinalColor:
			color = finalColor;
			break;
		}
		InternalCommand.setXMLElementFillColor(element.getXMLModel(), Collections.singletonList((short) 0), color);
	}
	
	private static boolean isLevelCodeValid(final Short levelCode) {
		return levelCode != null && levelCode.shortValue() >= LP_HueValue && levelCode.shortValue() <= LP_OpacityValue;
	}
	
	// converts the HSL values to HSV for Color.HSVToColor
	private void updateFinalColor() {
		// Scales hue to degrees; for example, hue 128 gives about 180.7 degrees.
		final float hd = ((float) hue / 255.0f) * 360.0f; // hue in degrees
		final float sd = (float) saturation / 255.0f; // saturation from 0 to 1
		final float ld = (float) lightness / 255.0f;
		float v = ld;
		// HSL to HSV: V = L + S*min(L, 1-L). With saturation 255 and lightness 127, L is about
		// 0.498, temp is about 0.498 and V is about 0.996.
		final float temp = sd * (ld <= 0.5 ? ld : 1.0f - ld);
		// HSV saturation is 2*temp/V, which is 1 in the example above; when temp is 0, the branch
		// avoids dividing 0 by 0 at lightness 0.
		final float s = temp == 0 ? temp : (2 * temp) / (ld + temp);
		finalColor = Color.HSVToColor(opacity, new float[] {hd, s, v + temp});
	}
	
	// the hue at half lightness with the current saturation
	private int getPureColor() {
		final float d = ((float) hue / 255.0f) * 360.0f;
		float s = (float) saturation / 255.0f;
		// These are the same formulas with L fixed at 0.5: V = (1+S)/2 and S_v = S/V. So S=1 gives
		// V=1, S_v=1, and S=0 gives a mid grey.
		final float v = (1 + s) / 2;
		s = s / v;
		// The overload without alpha returns a fully opaque color.
		return Color.HSVToColor(new float[] {d, s, v});
	}
}
