/*
 * Keeps one ARGB color in step with four 0–255 levels (hue, saturation, lightness, opacity) from
 * LevelManager, and paints the project buttons and pages bound to three fixed port codes.
 * setFinalColor turns a color into HSL levels. The level listeners, added in start and removed in
 * stop, rebuild finalColor from the levels and then repaint all three model sets. setColorFrom
 * reads a color from a model's state fill, sends the current color as a custom event over the
 * NetLinx connection, or does both, depending on the model's channel code. Every conversion
 * overwrites the shared hsv array.
 */
package com.weltero.tpcontrol.tp4.manager;

import android.content.Context;
import android.graphics.Color;

import com.weltero.tpcontrol.net.nl.NLCustomEvents;
import com.weltero.tpcontrol.tp4.model.Tp4Project;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.controls.PageModel;
import com.weltero.tpcontrol.tp4.model.info.ColorPalette;
import com.weltero.tpcontrol.tp4.model.utils.ModelsHelper;

import java.util.ArrayList;
import java.util.HashSet;

public final class ColorPickerManager implements Manager, PortCodeConstants {

    /**
     * Keys into the project's button and page maps; the models found under each key form one of
     * the three repaint sets below.
     */
    private static final Integer FINAL_COLOR_ADDRESS_KEY = ModelsHelper.createPortCode((short)0, (short)93);
    private static final Integer BRIGHTNESS_COLOR_ADDRESS_KEY = ModelsHelper.createPortCode((short)0, (short)91);
    private static final Integer OPACITY_COLOR_ADDRESS_KEY = ModelsHelper.createPortCode((short)0, (short)92);

    /**
     * Filled only in the constructor; updateColorComponents repaints each set with its own derived
     * color.
     */
    private final HashSet<BaseModel> brightnessModels = new HashSet<>();
    private final HashSet<BaseModel> opacityModels = new HashSet<>();
    private final HashSet<BaseModel> colorModels = new HashSet<>();
    private final NetLinxManager netLinxManager;
    private final LevelManager.LevelInfo hueLevelInfo;
    private final LevelManager.LevelInfo saturationLevelInfo;
    private final LevelManager.LevelInfo brightnessLevelInfo;
    private final LevelManager.LevelInfo opacityLevelInfo;

    /**
     * ARGB color, set either directly by setFinalColor or rebuilt from the four levels by
     * updateFinalColor.
     */
    private int finalColor;

    /**
     * Scratch array that every HSV conversion in this class reads and overwrites.
     */
    private float[] hsv = new float[3];

    public int getFinalColor() {
        return finalColor;
    }

    /**
     * Example: opaque pure red gives hsv (0, 1, 1), lightness 0.5, divisor 0.5, saturation 1/1 =
     * 1, so the levels become hue 0, saturation 255, lightness round(127.5) = 128, opacity 255.
     */
    public void setFinalColor(int color) {
        this.finalColor = color;
        Color.colorToHSV(finalColor, hsv);
        float hue = hsv[0];
        float saturation = hsv[1];
        float value = hsv[2];

        // HSV to HSL
        float lightness = value * (2 - saturation) / 2;
        float hslSaturation = saturation * value;
        float divisor = lightness <= 0.5 ? lightness : 1 - lightness;
        // Black and white give a divisor of 0. hslSaturation is already 0 for them, so dividing by
        // 1 keeps it 0 instead of 0/0.
        hslSaturation /= divisor == 0 ? 1 : 2 * divisor;

        // Maps 0–360 degrees onto 0–255, so 180 degrees becomes round(127.5) = 128.
        int mappedHue = Math.round(255.0F * hue / 360.0F);
        int mappedSaturation = Math.round(255 * hslSaturation);
        int mappedBrightness = Math.round(255 * lightness);
        // The alpha byte is used unchanged as the opacity level.
        int mappedOpacity = Color.alpha(finalColor);

        hueLevelInfo.setValue(mappedHue);
        saturationLevelInfo.setValue(mappedSaturation);
        brightnessLevelInfo.setValue(mappedBrightness);
        opacityLevelInfo.setValue(mappedOpacity);
    }

    public ColorPickerManager(Tp4Project tp4Project, LevelManager tp4LevelManager, NetLinxManager netLinxManager) {
        this.netLinxManager = netLinxManager;
        // A missing map entry means no control uses that key, so null lists are skipped rather
        // than added.
        ArrayList<ButtonModel> buttonModels = tp4Project.buttonModels.get(BRIGHTNESS_COLOR_ADDRESS_KEY);
        if(buttonModels != null)
            brightnessModels.addAll(buttonModels);

        ArrayList<PageModel> pageModels = tp4Project.pageModels.get(BRIGHTNESS_COLOR_ADDRESS_KEY);
        if(pageModels != null)
            brightnessModels.addAll(pageModels);

        buttonModels = tp4Project.buttonModels.get(OPACITY_COLOR_ADDRESS_KEY);
        if(buttonModels != null)
            opacityModels.addAll(buttonModels);

        pageModels = tp4Project.pageModels.get(OPACITY_COLOR_ADDRESS_KEY);
        if(pageModels != null)
            opacityModels.addAll(pageModels);

        buttonModels = tp4Project.buttonModels.get(FINAL_COLOR_ADDRESS_KEY);
        if(buttonModels != null)
            colorModels.addAll(buttonModels);

        pageModels = tp4Project.pageModels.get(FINAL_COLOR_ADDRESS_KEY);
        if(pageModels != null)
            colorModels.addAll(pageModels);

        hueLevelInfo = tp4LevelManager.getLevelInfo(ModelsHelper.createPortCode((short)0, LEVEL_CODE_HUE_VALUE));
        saturationLevelInfo = tp4LevelManager.getLevelInfo(ModelsHelper.createPortCode((short)0, LEVEL_CODE_SATURATION_VALUE));
        brightnessLevelInfo = tp4LevelManager.getLevelInfo(ModelsHelper.createPortCode((short)0, LEVEL_CODE_BRIGHTNESS_VALUE));
        opacityLevelInfo = tp4LevelManager.getLevelInfo(ModelsHelper.createPortCode((short)0, LEVEL_CODE_OPACITY_VALUE));
    }

    /**
     * Stores the level modulo 256, so 300 wraps to 44. It then rebuilds finalColor before
     * repainting, because updateColorComponents paints colorModels with whatever finalColor holds.
     */
    private final LevelManager.LevelChangeListener hueLevelListener = new LevelManager.LevelChangeListener() {
        @Override
        public void onLevelChange(Integer portCode, int level) {
            ColorPickerManager.this.hueLevelInfo.setValue(level % 256);
            ColorPickerManager.this.updateFinalColor();
            ColorPickerManager.this.updateColorComponents();
        }
    };

    /**
     * Same sequence as the hue listener, for the saturation level.
     */
    private final LevelManager.LevelChangeListener saturationLevelListener = new LevelManager.LevelChangeListener() {
        @Override
        public void onLevelChange(Integer portCode, int level) {
            ColorPickerManager.this.saturationLevelInfo.setValue(level % 256);
            ColorPickerManager.this.updateFinalColor();
            ColorPickerManager.this.updateColorComponents();
        }
    };

    private final LevelManager.LevelChangeListener brightnessLevelListener = new LevelManager.LevelChangeListener() {
        @Override
        public void onLevelChange(Integer portCode, int level) {
            ColorPickerManager.this.brightnessLevelInfo.setValue(level % 256);
            ColorPickerManager.this.updateFinalColor();
            ColorPickerManager.this.updateColorComponents();
        }
    };

    private final LevelManager.LevelChangeListener opacityLevelListener = new LevelManager.LevelChangeListener() {
        @Override
        public void onLevelChange(Integer portCode, int level) {
            ColorPickerManager.this.opacityLevelInfo.setValue(level % 256);
            ColorPickerManager.this.updateFinalColor();
            ColorPickerManager.this.updateColorComponents();
        }
    };

    @Override
    public void start(Context context) {
        // Each listener is a field, so stop can remove the same instances that are added here.
        hueLevelInfo.addLevelChangeListener(hueLevelListener);
        saturationLevelInfo.addLevelChangeListener(saturationLevelListener);
        brightnessLevelInfo.addLevelChangeListener(brightnessLevelListener);
        opacityLevelInfo.addLevelChangeListener(opacityLevelListener);

        // The defaults work out in updateFinalColor to opaque red: saturation 1 times 127/255
        // gives about 0.498, V is about 0.996 and HSV saturation is 1.
        hueLevelInfo.setValue(0);
        saturationLevelInfo.setValue(255);
        brightnessLevelInfo.setValue(127);
        opacityLevelInfo.setValue(255);
    }

    @Override
    public void stop() {
        hueLevelInfo.removeLevelChangeListener(hueLevelListener);
        saturationLevelInfo.removeLevelChangeListener(saturationLevelListener);
        brightnessLevelInfo.removeLevelChangeListener(brightnessLevelListener);
        opacityLevelInfo.removeLevelChangeListener(opacityLevelListener);
    }

    /**
     * True exactly for the three codes that setColorFrom acts on; any other code makes
     * setColorFrom do nothing.
     */
    public boolean isColorSetActor(short channelCode) {
        return channelCode == CHANNEL_CODE_SELECT_COLOR
                || channelCode == CHANNEL_CODE_DIRECT_SELECT_COLOR
                || channelCode == CHANNEL_CODE_SET_COLOR;
    }

    /**
     * DIRECT_SELECT updates the color before sending, so the event carries the model's own fill.
     * SET sends the current color unchanged.
     */
    public void setColorFrom(BaseModel model) {
        switch (model.getChannelCode()) {
            case CHANNEL_CODE_SELECT_COLOR:
                updateColorFromState(model);
                break;

            case CHANNEL_CODE_SET_COLOR:
                sendColorCustomEvent(model);
                break;

            case CHANNEL_CODE_DIRECT_SELECT_COLOR:
                updateColorFromState(model);
                sendColorCustomEvent(model);
                break;
        }
    }

    /**
     * Buttons whose feedback is CHANNEL, ON or BLINK take the fill of their last state; other
     * buttons and all pages take the first state. The result goes through setFinalColor, so the
     * levels follow it.
     */
    private void updateColorFromState(BaseModel model) {
        int color;
        int firstStateIndex = model.getFirstStateIndex();
        int lastStateIndex = model.getLastStateIndex();
        if (model instanceof ButtonModel) {
            ButtonModel btn = (ButtonModel) model;
            switch (btn.getFeedback()) {
                case CHANNEL:
                case ON:
                case BLINK:
                    color = model.getState(lastStateIndex).getFillColor();
                    break;
                default:
                    color = model.getState(firstStateIndex).getFillColor();
            }
        } else {
            color = model.getState(firstStateIndex).getFillColor();
        }
        setFinalColor(color);
    }

    private void sendColorCustomEvent(BaseModel model) {
        // The event carries the color string and its length, addressed by the model's address code
        // and port.
        String color = ColorPalette.getColorString(getFinalColor());
        netLinxManager.nlConnection.sendCustomEvent(NLCustomEvents.CUSTOM_EVENT_CODE_COL,
                model.getAddressCode(), model.getAddressPort(), (short) 0, color.length(), 0, 0,
                color);
    }

    /**
     * Both strip colors are worked out once, before the loops, and not once per model.
     */
    public void updateColorComponents() {
        int brightColor = getBrightnessColor();
        int opacityColor = getOpacityColor();

        for(BaseModel model : brightnessModels)
            model.setFillColor(brightColor);
        for(BaseModel model : opacityModels)
            model.setFillColor(opacityColor);
        for(BaseModel model : colorModels)
            model.setFillColor(finalColor);
    }

    /**
     * Builds the color at HSL lightness 0.5 from the current hue and saturation. V = 0.5 + 0.5S
     * and HSV saturation = S/V. Full saturation gives the pure hue (V 1, S 1); zero saturation
     * gives mid gray (V 0.5). The lightness and opacity levels are ignored, and the result is
     * opaque.
     */
    private int getBrightnessColor() {
        hsv[0] = (hueLevelInfo.getValue() / 255.0f) * 360.0f;
        float saturation = saturationLevelInfo.getValue() / 255.0f;
        float value = 1;
        hsv[2] = (value + saturation) / 2;
        hsv[1] = saturation / hsv[2];
        return Color.HSVToColor(hsv);
    }

    /**
     * Uses the lightness level directly as HSV value and divides saturation by it. Zero saturation
     * takes the 0 branch and yields an opaque gray at that value.
     */
    private int getOpacityColor() {
        hsv[0] = (hueLevelInfo.getValue() / 255.0f) * 360.0f;
        float saturation = saturationLevelInfo.getValue() / 255.0f;
        hsv[2] = brightnessLevelInfo.getValue() / 255.0f;
        hsv[1] = saturation == 0 ? 0 : saturation / hsv[2];
        return Color.HSVToColor(hsv);
    }

    /**
     * Example: hue level 85 is 120 degrees, saturation 1, lightness 64/255 ≈ 0.251; the scaled
     * saturation is 0.251, V ≈ 0.502 and HSV saturation is 1, giving green at about 128. The zero
     * check avoids 0/0 when lightness is 0.
     */
    private void updateFinalColor() {
        hsv[0] = (hueLevelInfo.getValue() / 255.0f) * 360.0f;
        float saturation = saturationLevelInfo.getValue() / 255.0f;
        float value = brightnessLevelInfo.getValue() / 255.0f;
        // HSL to HSV
        saturation *= value <= 0.5 ? value : 1 - value;
        hsv[2] = (value + saturation);
        hsv[1] = saturation == 0 ? 0 : 2 * saturation / (value + saturation);
        // The opacity level becomes the alpha byte of the result.
        finalColor = Color.HSVToColor(Math.round(opacityLevelInfo.getValue()), hsv);
    }
}
