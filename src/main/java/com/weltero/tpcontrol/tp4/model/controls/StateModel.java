/*
 * Holds the drawing and behaviour settings of one state of a control, such as bitmap, icon, text,
 * border, colours, opacity and video, and reports changes to at most one StateListener. Most
 * setters compare the new value with the current one and notify only on a real change, passing the
 * state's number so the listener can tell which state changed. Bitmap-name, dynamic-flag and
 * icon-slot changes send a more specific event before the generic onStateChange, while video
 * changes use onVideoFillChange alone. StateModelMarshaller reads and writes the package-private
 * fields directly, so restoring a model fires no events.
 */
package com.weltero.tpcontrol.tp4.model.controls;

import com.weltero.tpcontrol.tp4.model.enums.BorderID;
import com.weltero.tpcontrol.tp4.model.enums.Justification;
import com.weltero.tpcontrol.tp4.model.enums.Layer;
import com.weltero.tpcontrol.tp4.model.enums.VideoFill;
import com.weltero.tpcontrol.tp4.model.info.Border;
import com.weltero.tpcontrol.tp4.model.info.TextEffect;
import com.weltero.tpcontrol.tp4.model.utils.ModelsHelper;

import java.io.Serializable;

/**
 * Fields are package-private so StateModelMarshaller in the same package can read and assign them
 * without going through the notifying setters.
 */
public final class StateModel implements Serializable {

    String bitmapName;
    int bitmapX;
    int bitmapY;
    Border border;
    // opaque black
    int borderColor = 0xFF000000;
    String chameleonImageName;
    /**
     * Layers in drawing order. getDrawOrder hands out this array itself, so changes made through
     * the returned array bypass listener notification.
     */
    Layer[] drawOrder;
    int fillColor;
    int fontIndex;
    int iconSlot;
    int iconX;
    int iconY;
    boolean isBitmapDynamic;
    boolean isScaledToFit;
    boolean isTextWordWrapped;
    /**
     * Only one listener is kept: setListener replaces any earlier one, and null turns all
     * notifications off.
     */
    private StateListener listener;
    /**
     * Passed as the index argument of every listener callback. setNumber changes it without firing
     * an event.
     */
    int number;
    /**
     * Expected range is 0 to 1, with 1 fully opaque; getOpacityAsByte maps it onto 0 to 255.
     */
    float opacity = 1f;
    String sound;
    int textColor;
    TextEffect textEffect;
    int textEffectColor;
    int textX;
    int textY;
    String videoUrl;

    Justification bitmapJustification = Justification.CENTER_MIDDLE;
    Justification iconJustification = Justification.CENTER_MIDDLE;
    Justification textJustification = Justification.CENTER_MIDDLE;
    VideoFill videoFill = VideoFill.UNKNOWN;
    /**
     * Holds the state's text. setText and appendText delegate to it and fire only when it reports
     * that the text changed.
     */
    TextModel textModel = new TextModel();

    public StateModel() {
        // Default drawing order when nothing else has been set; setStringDrawOrder replaces the
        // whole array.
        drawOrder = new Layer[]{
                Layer.FILL,
                Layer.BITMAP,
                Layer.ICON,
                Layer.TEXT,
                Layer.BORDER
        };
    }

    public Justification getBitmapJustification() {
        return bitmapJustification;
    }

    public void setBitmapJustification(Justification bitmapJustification) {
        if (this.bitmapJustification != bitmapJustification) {
            this.bitmapJustification = bitmapJustification;
            fireStateChanged();
        }
    }

    public String getBitmapName() {
        return bitmapName;
    }

    public void setBitmapName(String bitmapName) {
        if (!ModelsHelper.areEqual(this.bitmapName, bitmapName)) {
            String old = this.bitmapName;
            this.bitmapName = bitmapName;
            // While the bitmap is dynamic, the old name is reported as no longer dynamic before
            // the new name is reported as dynamic, so the listener can drop the old name before it
            // starts on the new one.
            if (isBitmapDynamic) {
                fireDynamicChanged(old, false);
                fireDynamicChanged(bitmapName, true);
            }
            fireStateChanged();
        }
    }

    public int getBitmapX() {
        return bitmapX;
    }

    public void setBitmapX(int bitmapX) {
        if (this.bitmapX != bitmapX) {
            this.bitmapX = bitmapX;
            fireStateChanged();
        }
    }

    public int getBitmapY() {
        return bitmapY;
    }

    public void setBitmapY(int bitmapY) {
        if (this.bitmapY != bitmapY) {
            this.bitmapY = bitmapY;
            fireStateChanged();
        }
    }

    public Border getBorder() {
        return border;
    }

    public void setBorder(Border border) {
        if (!ModelsHelper.areEqual(this.border, border)) {
            this.border = border;
            fireStateChanged();
        }
    }

    public int getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(int color) {
        if (this.borderColor != color) {
            this.borderColor = color;
            fireStateChanged();
        }
    }

    public String getChameleonImageName() {
        return this.chameleonImageName;
    }

    public void setChameleonImageName(String name) {
        if (!ModelsHelper.areEqual(this.chameleonImageName, name)) {
            this.chameleonImageName = name;
            fireStateChanged();
        }
    }

    public Layer[] getDrawOrder() {
        return drawOrder;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int fillColor) {
        if (this.fillColor != fillColor) {
            this.fillColor = fillColor;
            fireStateChanged();
        }
    }

    public int getFontIndex() {
        return fontIndex;
    }

    public void setFontIndex(int fontIndex) {
        if (this.fontIndex != fontIndex) {
            this.fontIndex = fontIndex;
            fireStateChanged();
        }
    }

    public Justification getIconJustification() {
        return iconJustification;
    }

    public void setIconJustification(Justification iconJustification) {
        if (this.iconJustification != iconJustification) {
            this.iconJustification = iconJustification;
            fireStateChanged();
        }
    }

    public int getIconSlot() {
        return this.iconSlot;
    }

    public void setIconSlot(int iconSlot) {
        if (this.iconSlot != iconSlot) {
            int old = this.iconSlot;
            this.iconSlot = iconSlot;
            // The icon event carries both slots so the listener can release the old icon and load
            // the new one; it is sent before the generic state change.
            fireIconChanged(old, iconSlot);
            fireStateChanged();
        }
    }

    public int getIconX() {
        return iconX;
    }

    public void setIconX(int iconX) {
        if (this.iconX != iconX) {
            this.iconX = iconX;
            fireStateChanged();
        }
    }

    public int getIconY() {
        return iconY;
    }

    public void setIconY(int iconY) {
        if (this.iconY != iconY) {
            this.iconY = iconY;
            fireStateChanged();
        }
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public float getOpacity() {
        return opacity;
    }

    public void setOpacity(float opacity) {
        if (this.opacity != opacity) {
            this.opacity = opacity;
            fireStateChanged();
        }
    }

    public int getOpacityAsByte() {
        // Scales 0..1 to 0..255 with rounding, then clamps out-of-range values. Example: 0.5 gives
        // round(127.5) = 128; 1.2 gives 306, clamped to 255; -0.1 gives -25, clamped to 0.
        int result = Math.round(opacity * 0xff);
        if (result > 0xff) result = 0xff;
        else if (result < 0) result = 0;
        return result;
    }

    public String getSound() {
        return sound;
    }

    public void setSound(String sound) {
        if (!ModelsHelper.areEqual(this.sound, sound)) {
            // A new sound is stored without notifying the listener, unlike most other settings.
            this.sound = sound;
        }
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        if (this.textColor != textColor) {
            this.textColor = textColor;
            fireStateChanged();
        }
    }

    public TextEffect getTextEffect() {
        return textEffect;
    }

    public void setTextEffect(TextEffect textEffect) {
        if (!ModelsHelper.areEqual(this.textEffect, textEffect)) {
            this.textEffect = textEffect;
            fireStateChanged();
        }
    }

    public int getTextEffectColor() {
        return textEffectColor;
    }

    public void setTextEffectColor(int textEffectColor) {
        if (this.textEffectColor != textEffectColor) {
            this.textEffectColor = textEffectColor;
            fireStateChanged();
        }
    }

    public Justification getTextJustification() {
        return textJustification;
    }

    public void setTextJustification(Justification textJustification) {
        if (!ModelsHelper.areEqual(this.textJustification, textJustification)) {
            this.textJustification = textJustification;
            fireStateChanged();
        }
    }

    public int getTextX() {
        return textX;
    }

    public void setTextX(int textX) {
        if (this.textX != textX) {
            this.textX = textX;
            fireStateChanged();
        }
    }

    public int getTextY() {
        return textY;
    }

    public void setTextY(int textY) {
        if (this.textY != textY) {
            this.textY = textY;
            fireStateChanged();
        }
    }

    public void setListener(StateListener listener) {
        this.listener = listener;
    }

    public void appendText(String text) {
        if (textModel.appendText(text)) {
            fireStateChanged();
        }
    }

    private void fireStateChanged() {
        // Reads the field once so the null check and the call use the same reference, even if
        // setListener runs in between.
        StateListener listener = this.listener;
        if (listener != null) {
            listener.onStateChange(number);
        }
    }

    private void fireVideoChanged() {
        StateListener listener = this.listener;
        if (listener != null) {
            // A fill-mode change is flagged as (true, false) and a source change as (false, true).
            // Neither calls onStateChange.
            listener.onVideoFillChange(number, true, false);
        }
    }

    private void fireVideoSourceChanged() {
        StateListener listener = this.listener;
        if (listener != null) {
            listener.onVideoFillChange(number, false, true);
        }
    }

    private void fireDynamicChanged(String name, boolean isDynamic) {
        StateListener listener = this.listener;
        if (listener != null) {
            listener.onDynamicChange(number, name, isDynamic);
        }
    }

    private void fireIconChanged(int oldIcon, int newIcon) {
        StateListener listener = this.listener;
        if (listener != null) {
            listener.onIconChange(number, oldIcon, newIcon);
        }
    }

    public boolean isBitmapDynamic() {
        return isBitmapDynamic;
    }

    public void setBitmapDynamic(boolean bitmapDynamic) {
        if (this.isBitmapDynamic != bitmapDynamic) {
            this.isBitmapDynamic = bitmapDynamic;
            // Switching the flag reports the current bitmap name with the new flag, so the
            // listener starts or stops handling that name.
            fireDynamicChanged(this.bitmapName, this.isBitmapDynamic);
            fireStateChanged();
        }
    }

    public boolean isScaledToFit() {
        return isScaledToFit;
    }

    public void setScaledToFit(boolean scaledToFit) {
        if (this.isScaledToFit != scaledToFit) {
            isScaledToFit = scaledToFit;
            fireStateChanged();
        }
    }

    public boolean isTextWordWrapped() {
        return isTextWordWrapped;
    }

    public void setTextWordWrapped(boolean textWordWrapped) {
        if (this.isTextWordWrapped != textWordWrapped) {
            this.isTextWordWrapped = textWordWrapped;
            fireStateChanged();
        }
    }

    /**
     * Updates justification and offsets together and fires at most one state change, where the
     * three single setters could fire up to three.
     */
    public void setBitmapJustification(Justification justification, int x, int y) {
        boolean changed = false;
        if (!ModelsHelper.areEqual(this.bitmapJustification, justification)) {
            this.bitmapJustification = justification;
            changed = true;
        }
        if (this.bitmapX != x) {
            this.bitmapX = x;
            changed = true;
        }
        if (this.bitmapY != y) {
            this.bitmapY = y;
            changed = true;
        }
        if (changed) {
            fireStateChanged();
        }
    }

    public void setIconJustification(Justification justification, int x, int y) {
        boolean changed = false;
        if (!ModelsHelper.areEqual(this.iconJustification, justification)) {
            this.iconJustification = justification;
            changed = true;
        }
        if (this.iconX != x) {
            this.iconX = x;
            changed = true;
        }
        if (this.iconY != y) {
            this.iconY = y;
            changed = true;
        }
        if (changed) {
            fireStateChanged();
        }
    }

    /**
     * Replaces the array at the first position where the parsed layer differs, or at the last
     * parsed position when the parsed list is shorter. Example: current FILL, BITMAP, ICON, TEXT,
     * BORDER and parsed FILL, BITMAP match up to index 1, which is last and 2 < 5, so the array is
     * replaced and one event fires. Positions past the current length compare against UNKNOWN. An
     * empty parse leaves the order unchanged.
     */
    public void setStringDrawOrder(String drawOrder) {
        Layer[] layers = Layer.parseLayers(drawOrder);
        for (int i = 0; i < layers.length; i++) {
            Layer newLayer = layers[i];
            Layer oldLayer = this.drawOrder.length > i ? this.drawOrder[i] : Layer.UNKNOWN;
            if (newLayer != oldLayer
                    || (i == layers.length - 1 && layers.length < this.drawOrder.length)) {
                this.drawOrder = layers;
                fireStateChanged();
                break;
            }
        }
    }

    public void setText(String text) {
        if (textModel.setText(text)) {
            // The cursor is reset only when setText actually changed the text; appendText leaves
            // it where it is.
            textModel.resetCursorPos();
            fireStateChanged();
        }
    }

    public void setTextJustification(Justification justification, int x, int y) {
        boolean changed = false;
        if (!ModelsHelper.areEqual(this.textJustification, justification)) {
            this.textJustification = justification;
            changed = true;
        }
        if (this.textX != x) {
            this.textX = x;
            changed = true;
        }
        if (this.textY != y) {
            this.textY = y;
            changed = true;
        }
        if (changed) {
            fireStateChanged();
        }
    }

    public TextModel getTextModel() {
        return this.textModel;
    }

    public void setTextModel(TextModel textModel) {
        // Swaps the whole text model without notifying the listener.
        if (!ModelsHelper.areEqual(this.textModel, textModel)) {
            this.textModel = textModel;
        }
    }

    public boolean hasBorder() {
        // False both when no border is set and when the border's ID is VOID.
        return this.border != null && this.border.borderID != BorderID.VOID;
    }

    public String getVideoUrl() {
        return this.videoUrl;
    }

    public void setVideoUrl(String url) {
        // There is no equality check here, so every call notifies the listener, even with the same
        // URL.
        this.videoUrl = url;
        fireVideoSourceChanged();
    }

    public VideoFill getVideoFill() {
        return this.videoFill;
    }

    public void setVideoFill(VideoFill videoFill) {
        if (!ModelsHelper.areEqual(this.videoFill, videoFill)) {
            this.videoFill = videoFill;
            fireVideoChanged();
        }
    }

    /**
     * In every callback, index is the number of the state that changed.
     */
    public interface StateListener {
        void onStateChange(int index);

        void onVideoFillChange(int index, boolean videoFillChanged, boolean videoSourceChanged);

        void onDynamicChange(int index, String name, boolean isDynamic);

        void onIconChange(int index, int oldIcon, int newIcon);
    }
}
