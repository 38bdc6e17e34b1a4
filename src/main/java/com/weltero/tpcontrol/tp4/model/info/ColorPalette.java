/*
 * Builds colour lookup tables from palette entries and resolves colour references to ints in
 * AARRGGBB layout. The constructor merges three sources into an index map and a name map. getColor
 * then tries a hex literal, a name and a numeric index in turn, and getColorString turns an int
 * back into #RRGGBBAA text.
 */
package com.weltero.tpcontrol.tp4.model.info;

import android.text.TextUtils;

import com.weltero.tpcontrol.utils.Logger;
import com.weltero.tpcontrol.utils.StringUtils;

import java.io.Serializable;
import java.util.List;
import java.util.TreeMap;

public final class ColorPalette implements Serializable {
    final TreeMap<Integer, Integer> indexedColors = new TreeMap<>();
    final TreeMap<String, Integer> namedColors = new TreeMap<>();

    public ColorPalette() { }

    /**
     * Multimedia palettes load first, and project colours overwrite them by index and name. Base
     * colours only fill indexes still missing, but their names overwrite, so a base name wins over
     * a project name. Every value must be non-null for decode.
     */
    public ColorPalette(List<PaletteColor> basePalette, List<PaletteColor> projectColors, List<List<PaletteColor>> multimediaColors) {
        for (List<PaletteColor> palette : multimediaColors) {
            for (PaletteColor paletteColor : palette) {
                int colorValue = decode(paletteColor.value);
                indexedColors.put(paletteColor.index, colorValue);
                if (!TextUtils.isEmpty(paletteColor.name)) {
                    namedColors.put(paletteColor.name, colorValue);
                }
            }
        }
        for (PaletteColor paletteColor : projectColors) {
            int colorValue = decode(paletteColor.value);
            indexedColors.put(paletteColor.index, colorValue);
            if (!TextUtils.isEmpty(paletteColor.name)) {
                namedColors.put(paletteColor.name, colorValue);
            }
        }
        for (PaletteColor paletteColor : basePalette) {
            int colorValue = decode(paletteColor.value);
            if (!indexedColors.containsKey(paletteColor.index))
                indexedColors.put(paletteColor.index, colorValue);
            if (!TextUtils.isEmpty(paletteColor.name))
                namedColors.put(paletteColor.name, colorValue);
        }
    }

    /**
     * Emits zero-padded #RRGGBBAA; 0x80FF0000 gives "#FF000080".
     */
    public static String getColorString(int value) {
        StringBuilder builder = new StringBuilder("#");
        String dataString = Integer.toHexString(value & 0xFFFFFF).toUpperCase();

        for (int i = dataString.length(); i < 6; i++) {
            builder.append("0");
        }
        builder.append(dataString);

        dataString = Integer.toHexString(value >>> 24).toUpperCase();
        for (int i = dataString.length(); i < 2; i++) {
            builder.append("0");
        }
        builder.append(dataString);
        return builder.toString();
    }

    /**
     * Accepts #RRGGBBAA, or #RRGGBB made opaque with FF; other lengths pass through unchanged and
     * must already be eight hex digits. "#00FF00" becomes "00FF00FF", then "FF00FF00". Parsing as
     * long lets values above 0x7FFFFFFF fit before the cast wraps them to negative ints.
     */
    private int decode(String value) {
        int length = value.length();
        if (length == 9) {
            value = value.substring(1);
        }
        else if (length == 7) {
            value = StringUtils.cancat(value.substring(1), "FF");
        }
        // RRGGBBAA -> AARRGGBB
        value = StringUtils.cancat(value.substring(6), value.substring(0, 6));

        return (int) Long.parseLong(value, 16);
    }


    public int getColor(String name) {
        Integer value = null;

        if (name != null) {
            if (name.startsWith("#")) {
                value = decode(name);
            }

            if (value == null) {
                value = namedColors.get(name);
            }

            if (value == null) {
                // A non-numeric name is logged and leaves index at 0, so it looks up index 0
                // directly.
                int index = 0;
                try {
                    index = Integer.parseInt(name);
                } catch (NumberFormatException ex) {
                    Logger.v(ex.toString());
                }

                value = indexedColors.get(index);
                // A missing non-zero index falls back to the index 0 colour.
                if (index != 0 && value == null) {
                    value = indexedColors.get(0);
                }
            }
        }

        // A null name or no match gives -1, which is 0xFFFFFFFF, opaque white in this layout.
        if (value == null) value = -1;
        return value;
    }

    public static final class PaletteColor implements Serializable {
        public String name;
        public String value;
        public int index;
    }
}
