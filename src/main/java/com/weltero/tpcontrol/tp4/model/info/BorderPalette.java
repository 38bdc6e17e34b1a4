/*
 * Keeps borders reachable by index, by name and by style name. addBorderStyle creates the on and
 * off borders by file name and points each given index at the off border, so one Border object can
 * sit in both maps. The lookups create placeholders for new names and for index 0 and 1.
 */
package com.weltero.tpcontrol.tp4.model.info;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.HashSet;
import java.util.TreeMap;

public final class BorderPalette implements Serializable {
    final TreeMap<Integer, Border> indexedBorders = new TreeMap<>();
    final TreeMap<String, Border> namedBorders = new TreeMap<>();
    final TreeMap<String, BorderStyle> borderStyles = new TreeMap<>();

    public static final String NONE = "None";

    public void addBorderStyle(String name, String borderOnFile, String borderOffFile, HashSet<Integer> orderG3) {
        Border borderOn = getBorderByName(borderOnFile, true);
        Border borderOff = getBorderByName(borderOffFile, true);

        if (!TextUtils.isEmpty(name)) {
            BorderStyle borderStyle = new BorderStyle(borderOn, borderOff);
            borderStyles.put(name, borderStyle);
        }

        // orderG3 must not be null; a later call overwrites any index set earlier.
        for (Integer index : orderG3) {
            indexedBorders.put(index, borderOff);
        }
    }

    /**
     * name must not be null, since a TreeMap with natural ordering rejects null keys.
     */
    public Border getBorderByName(String name, boolean createIfNeeded) {
        Border border = namedBorders.get(name);
        if (border == null && createIfNeeded) {
            border = new Border(name);
            namedBorders.put(name, border);
        }

        // Only reached when createIfNeeded is false: "None" or "none" then falls back to the index
        // 0 border.
        if (border == null && isNoneBorder(name)) {
            border = getBorderByIndex(0);
        }

        return border;
    }

    public Border getBorderByIndex(int index) {
        Border border = indexedBorders.get(index);
        if (border == null) {
            // Indexes 0 and 1 each get a lazily created "None" border, as two separate objects;
            // any other missing index returns null.
            if (index == 0 || index == 1) {
                border = new Border(NONE);
                indexedBorders.put(index, border);
            }
        }
        return indexedBorders.get(index);
    }

    public BorderStyle getBordersForStyle(String name) {
         return borderStyles.get(name);
    }

    private boolean isNoneBorder(String name) {
        return name != null && (name.equals(NONE) || name.equals("none"));
    }
}
