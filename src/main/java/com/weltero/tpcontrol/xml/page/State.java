/*
 * Holds the look of one visual state of a page element: border, text and its effect, colors, font
 * index, bitmap and icon placement, draw order, opacity and sound. Each property has a plain
 * setter, and most also have a change method that writes only when the new value differs and
 * returns whether it wrote. Each instance takes a distinct id at construction from a static
 * counter. That id keys the rendered bitmap kept in the ResourceManager bitmap map: getStateBitmap
 * creates it lazily at the element's size, setPainted clears it, and removeStateBitmap drops it.
 * Border details are resolved through the drawing held by AppContext.
 */
package com.weltero.tpcontrol.xml.page;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.border.Border;
import com.weltero.tpcontrol.file.ResourceManager;
import com.weltero.tpcontrol.view.texteffect.TextEffect;
import com.weltero.tpcontrol.xml.draw.BorderDescriber;
import com.weltero.tpcontrol.xml.draw.Draw;

import java.io.Serializable;

/**
 * State of a button
 */
public class State implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Placement of text, bitmap or icon inside the element; each constant carries the integer code
     * that parse matches, and ABSOLUTE is the one case where the change methods also store
     * explicit x and y offsets.
     */
    public enum Justification implements Serializable {
        ABSOLUTE(0),
        TOP_LEFT(1),
        TOP_MIDDLE(2),
        TOP_RIGHT(3),
        CENTER_LEFT(4),
        CENTER_MIDDLE(5),
        CENTER_RIGHT(6),
        BOTTOM_LEFT(7),
        BOTTOM_MIDDLE(8),
        BOTTOM_RIGHT(9),
        AUTO(10);
        private final int value;

        private Justification(int value) {
            this.value = value;
        }

        /**
         * Finds the constant by linear search over the codes; a code with no constant, such as 11
         * or -1, falls back to CENTER_MIDDLE instead of failing.
         */
        public static Justification parse(int value) {
            for (Justification j : Justification.values()) {
                if (j.value == value) return j;
            }
            return CENTER_MIDDLE;
        }
    }

    private final String TAG = this.getClass().getSimpleName();

    /**
     * Shared by all instances and advanced by 100 per construction, so the first State gets id 100
     * and the second 200; being static, it is not part of the serialized form.
     */
    private static int stateIdGenerator = 0;

    /**
     * Key of this state's bitmap in the ResourceManager bitmap map, fixed for the object's
     * lifetime.
     */
    private final int stateId;
    private int number;
    private Border border;
    private String text;
    private TextEffect textEffect;
    private boolean textWordWrap;
    /**
     * True once the cached bitmap holds a rendering; setPainted(false) and a fresh bitmap from
     * getStateBitmap both reset it.
     */
    private boolean painted = false;
    private Justification textJustification = Justification.CENTER_MIDDLE;
    private Justification bitmapJustification = Justification.CENTER_MIDDLE;
    private Justification iconJustification = Justification.CENTER_MIDDLE;
    private int tx; //absolute justification
    private int ty;
    private int fontIndex;
    /**
     * Defaults to opaque black, while the other colors start at 0, which as an ARGB int is fully
     * transparent.
     */
    private int borderColor = Color.argb(0xff, 0x00, 0x00, 0x00);
    private int fillColor;
    private int textColor;
    private int textEffectColor;
    private String bitmapName;
    private String chameleonImageName;
    private boolean dynamic;
    private boolean scaleToFit;
    /**
     * Compared as a whole string by changeDrawOrder, so any difference anywhere in the sequence
     * counts as a change.
     */
    private String drawOrder = "0102030405";
    /**
     * Null means no icon; changeIconSlot stores a slot of 0 as null, so 0 and absent end up the
     * same.
     */
    private Integer iconSlot;
    private int bitmapX;
    private int bitmapY;
    private int iconX;
    private int iconY;
    private int overallOpacity = 0xFF;

    private String sound;

    /**
     * Takes the next id from the shared counter; a State restored by deserialization keeps its
     * serialized id, because this constructor is not run for it.
     */
    public State() {
        stateIdGenerator += 100;
        stateId = stateIdGenerator;
    }

    /**
     * Decodes a string written as consecutive groups of four hex digits, one char per group, so
     * "00410042" gives "AB". Parsing stops at the first group that is not valid hex and keeps the
     * chars decoded so far, and a trailing remainder shorter than four digits is ignored, so
     * "004100" gives "A". Null input, or input where no group decodes, yields null rather than an
     * empty string.
     */
    public static String convertUnicode(String s) {
        String result = null;
        if (s != null) {
            StringBuffer stringBuffer = new StringBuffer();
            try {
                int i = 0;
                while (i + 4 <= s.length()) {
                    String tempString = s.substring(i, i + 4);
                    char ch = (char) Integer.parseInt(tempString, 16);
                    stringBuffer.append(ch);
                    i = i + 4;
                }
            } catch (NumberFormatException e) {
            }
            if (stringBuffer.length() != 0)
                result = stringBuffer.toString();
        }
        return result;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public Border getBorder() {
        return border;
    }

    public void setBorder(Border border) {
        this.border = border;
    }

    /**
     * Compares by reference, not equals, so a different Border object with the same content still
     * counts as a change and returns true.
     */
    public boolean changeBorder(Border border) {
        boolean b = false;
        if (getBorder() != border) {
            setBorder(border);
            b = true;
        }
        return b;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Null-safe: null to null is no change, while null to any text, or any text to null, is a
     * change.
     */
    public boolean changeText(String text) {
        boolean b = false;
        if (!isStringsEquals(text, getText())) {
            setText(text);
            b = true;
        }
        return b;
    }

    public TextEffect getTextEffect() {
        return textEffect;
    }

    public void setTextEffect(TextEffect textEffect) {
        this.textEffect = textEffect;
    }

    public boolean changeTextEffect(TextEffect textEffect) {
        boolean b = false;
        if (textEffect != null && !textEffect.equals(getTextEffect())) {
            setTextEffect(textEffect);
            b = true;
        } else if (textEffect != getTextEffect()) {
            setTextEffect(textEffect);
            b = true;
        }
        return b;
    }

    public boolean isTextWordWrap() {
        return textWordWrap;
    }

    public void setTextWordWrap(boolean textWordWrap) {
        this.textWordWrap = textWordWrap;
    }

    public boolean changeTextWordWrap(boolean textWordWrap) {
        boolean b = false;
        if (textWordWrap != isTextWordWrap()) {
            setTextWordWrap(textWordWrap);
            b = true;
        }
        return b;
    }

    public Justification getTextJustification() {
        return textJustification;
    }

    public void setTextJustification(Justification textJustification) {
        this.textJustification = textJustification;
    }

    /**
     * A new justification always counts as a change, and for ABSOLUTE a different tx or ty counts
     * even when the justification is unchanged. Coordinates are stored only for ABSOLUTE, so
     * switching to TOP_LEFT leaves the old tx and ty in place. Example: with the current state
     * ABSOLUTE at (0,0), a call with ABSOLUTE, 0, 4 returns true and sets ty to 4.
     */
    public boolean changeTextJustification(Justification textJustification, int tx, int ty) {
        boolean b = false;
        if (textJustification != getTextJustification() || (textJustification == Justification.ABSOLUTE && (tx != getTx() || ty != getTy()))) {
            setTextJustification(textJustification);
            if (textJustification == Justification.ABSOLUTE) {
                setTx(tx);
                setTy(ty);
            }
            b = true;
        }
        return b;
    }

    public int getTx() {
        return tx;
    }

    public void setTx(int tx) {
        this.tx = tx;
    }

    public int getTy() {
        return ty;
    }

    public void setTy(int ty) {
        this.ty = ty;
    }

    public int getFontIndex() {
        return fontIndex;
    }

    public void setFontIndex(int fontIndex) {
        this.fontIndex = fontIndex;
    }

    public boolean changeFontIndex(int fontIndex) {
        boolean b = false;
        if (getFontIndex() != fontIndex) {
            setFontIndex(fontIndex);
            b = true;
        }
        return b;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(int barderColor) {
        this.borderColor = barderColor;
    }

    /**
     * Plain int comparison, so a difference in any bit, including alpha alone, is a change; the
     * other color change methods follow the same rule.
     */
    public boolean changeBorderColor(int borderColor) {
        boolean b = false;
        if (borderColor != getBorderColor()) {
            setBorderColor(borderColor);
            b = true;
        }
        return b;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    public boolean changeFillColor(int fillColor) {
        boolean b = false;
        if (fillColor != getFillColor()) {
            setFillColor(fillColor);
            b = true;
        }
        return b;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public boolean changeTextColor(int textColor) {
        boolean b = false;
        if (textColor != getTextColor()) {
            setTextColor(textColor);
            b = true;
        }
        return b;
    }

    public int getTextEffectColor() {
        return textEffectColor;
    }

    public void setTextEffectColor(int textEffectColor) {
        this.textEffectColor = textEffectColor;
    }

    public boolean changeTextEffectColor(int textEffectColor) {
        boolean b = false;
        if (textEffectColor != getTextEffectColor()) {
            setTextEffectColor(textEffectColor);
            b = true;
        }
        return b;
    }

    public boolean isPainted() {
        return painted;
    }

    /**
     * Acts only on a true-to-false transition: the cached bitmap, if any, is erased to transparent
     * so the next rendering starts blank. Setting true, or setting false when already false,
     * touches no bitmap.
     */
    public void setPainted(boolean painted) {
        if (!painted && this.painted) {
            Bitmap bm = ResourceManager.getInstance().getBitmapByKey().get(stateId);
            if (bm != null) {
                bm.eraseColor(Color.TRANSPARENT);
            }
        }
        this.painted = painted;
    }

    /**
     * Drops only the map entry, so a later getStateBitmap call creates a new bitmap.
     */
    public void removeStateBitmap() {
        ResourceManager.getInstance().getBitmapByKey().remove(stateId);
    }

    /**
     * Returns the cached bitmap for stateId. On a miss it creates one sized to xe's width and
     * height, caches it and marks the state unpainted. An existing bitmap is returned unchanged
     * even if xe's size has since changed.
     */
    public Bitmap getStateBitmap(XMLElement xe) {
        Bitmap bm = ResourceManager.getInstance().getBitmapByKey().get(stateId);
        if (bm == null) {
            bm = ResourceManager.getInstance().createBitmap(xe.getWidth(), xe.getHeight());
            setStateBitmap(bm);
            painted = false;
        }
        return bm;
    }

    /**
     * A null bitmap is ignored and leaves any cached one in place.
     */
    public void setStateBitmap(Bitmap bm) {
        if (bm != null) {
            ResourceManager.getInstance().getBitmapByKey().put(stateId, bm);
        }
    }

    public String getBitmapName() {
        return bitmapName;
    }

    public void setBitmapName(String bitmapName) {
        this.bitmapName = bitmapName;
    }

    /**
     * The dynamic flag is written only together with a changed name; a call with the same name but
     * a different dynamic value returns false and leaves dynamic as it was.
     */
    public boolean changeBitmapName(String bitmapName, boolean dynamic) {
        boolean b = false;
        if (!isStringsEquals(bitmapName, getBitmapName())) {
            setBitmapName(bitmapName);
            setDynamic(dynamic);
            b = true;
        }
        return b;
    }

    public String getChameleonImageName() {
        return chameleonImageName;
    }

    public void setChameleonImageName(String chameleonImageName) {
        this.chameleonImageName = chameleonImageName;
    }

    public boolean changeChameleonImageName(String chameleonImageName) {
        boolean b = false;
        if (!isStringsEquals(chameleonImageName, getChameleonImageName())) {
            setChameleonImageName(chameleonImageName);
            b = true;
        }
        return b;
    }

    public boolean isDynamic() {
        return dynamic;
    }

    public void setDynamic(boolean dynamic) {
        this.dynamic = dynamic;
    }

    public boolean isScaleToFit() {
        return scaleToFit;
    }

    public void setScaleToFit(boolean scaleToFit) {
        this.scaleToFit = scaleToFit;
    }

    public String getDrawOrder() {
        return drawOrder;
    }

    public void setDrawOrder(String drawOrder) {
        this.drawOrder = drawOrder;
    }

    public boolean changeDrawOrder(String drawOrder) {
        boolean b = false;
        if (!isStringsEquals(drawOrder, getDrawOrder())) {
            setDrawOrder(drawOrder);
            b = true;
        }
        return b;
    }

    public Integer getIconSlot() {
        return iconSlot;
    }

    public void setIconSlot(Integer iconSlot) {
        this.iconSlot = iconSlot;
    }

    /**
     * A slot of 0 is treated as no icon: with the current slot null, changeIconSlot(0) returns
     * false, while changeIconSlot(3) followed by changeIconSlot(0) stores null and returns true.
     */
    public boolean changeIconSlot(Integer iconSlot) {
        boolean b = false;
        Integer slot = iconSlot != null && iconSlot == 0 ? null : iconSlot;
        if (!isIntegerEquals(slot, getIconSlot())) {
            setIconSlot(slot);
            b = true;
        }
        return b;
    }

    public Justification getBitmapJustification() {
        return bitmapJustification;
    }

    public void setBitmapJustification(Justification bitmapJustification) {
        this.bitmapJustification = bitmapJustification;
    }

    /**
     * Same rule as changeTextJustification, applied to bitmapX and bitmapY.
     */
    public boolean changeBitmapJustification(Justification bitmapJustification, int bitmapX, int bitmapY) {
        boolean b = false;
        if (bitmapJustification != getBitmapJustification() || (bitmapJustification == Justification.ABSOLUTE && (bitmapX != getBitmapX() || bitmapY != getBitmapY()))) {
            setBitmapJustification(bitmapJustification);
            if (bitmapJustification == Justification.ABSOLUTE) {
                setBitmapX(bitmapX);
                setBitmapY(bitmapY);
            }
            b = true;
        }
        return b;
    }

    public int getBitmapX() {
        return bitmapX;
    }

    public void setBitmapX(int bitmapX) {
        this.bitmapX = bitmapX;
    }

    public int getBitmapY() {
        return bitmapY;
    }

    public void setBitmapY(int bitmapY) {
        this.bitmapY = bitmapY;
    }

    public Justification getIconJustification() {
        return iconJustification;
    }

    public void setIconJustification(Justification iconJustification) {
        this.iconJustification = iconJustification;
    }

    /**
     * Same rule as changeTextJustification, applied to iconX and iconY.
     */
    public boolean changeIconJustification(Justification iconJustification, int iconX, int iconY) {
        boolean b = false;
        if (iconJustification != getIconJustification() || (iconJustification == Justification.ABSOLUTE && (iconX != getIconX() || iconY != getIconY()))) {
            setIconJustification(iconJustification);
            if (iconJustification == Justification.ABSOLUTE) {
                setIconX(iconX);
                setIconY(iconY);
            }
            b = true;
        }
        return b;
    }

    public int getIconX() {
        return iconX;
    }

    public void setIconX(int iconX) {
        this.iconX = iconX;
    }

    public int getIconY() {
        return iconY;
    }

    public void setIconY(int iconY) {
        this.iconY = iconY;
    }

    public int getOverallOpacity() {
        return overallOpacity;
    }

    public void setOverallOpacity(int overallOpacity) {
        this.overallOpacity = overallOpacity;
    }

    public boolean changeOverallOpacity(int overallOpacity) {
        boolean b = false;
        if (overallOpacity != getOverallOpacity()) {
            setOverallOpacity(overallOpacity);
            b = true;
        }
        return b;
    }

    public String getSound() {
        return sound;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    /**
     * Returns a fixed text with no field values, so logged states cannot be told apart.
     */
    @Override
    public String toString() {
        return "State []";
    }

    /**
     * Looks up the BorderDescriber registered under this state's border name in the current
     * drawing. When there is no drawing, no border or no entry for the name, it returns
     * BorderDescriber.NULL_OBJECT instead of null.
     */
    public BorderDescriber getBorderDescriber() {
        Draw drawXMA = AppContext.getInstance().getDrawXMA();
        Border br = getBorder();
        BorderDescriber bd = null;
        if (drawXMA != null && br != null) {
            bd = drawXMA.getBorderList().get(br.getBorderName());
        }
        if (bd == null) {
            bd = BorderDescriber.NULL_OBJECT;
        }
        return bd;
    }

    /**
     * Null-safe equality: two nulls are equal, and a null and a non-null are not.
     */
    private boolean isStringsEquals(String s, String s2) {
        return s == s2 || (s != null && s.equals(s2));
    }

    /**
     * Same rule for Integers; using equals avoids relying on reference identity of boxed values.
     */
    private boolean isIntegerEquals(Integer i, Integer i2) {
        return i == i2 || (i != null && i.equals(i2));
    }

    public int getStateId() {
        return stateId;
    }
}
