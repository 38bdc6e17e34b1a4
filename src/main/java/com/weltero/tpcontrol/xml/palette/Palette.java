/*
 * Keeps colors in one hash map, entering each color under its name and under its index as a
 * decimal string, so either key reaches the same entry.
 */
package com.weltero.tpcontrol.xml.palette;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Palette implements Serializable {

    private static final long serialVersionUID = 1L;

    public static class Color implements Serializable {
        private static final long serialVersionUID = 1L;

        public int index;
        public String name;
        public String value;

        @Override
        public String toString() {
            return "Color[index=" + index +
                    ", name=" + name +
                    ", value=" + value +
                    ']';
        }
    }

    private Map<String, Color> palette = new HashMap<String, Color>();

    public Palette() {
    }

    public String getColorByName(String name) {
        Color c = palette.get(name);
        return c != null ? c.value:null;
    }

    /**
     * Reads the same map as getColorByName, so a name also matches here; an absent key gives null.
     */
    public String getColorByIndex(String index) {
        Color c = palette.get(index);
        return c != null ? c.value:null;
    }

    public void addColor(Color c) {
        palette.put(c.name, c);
        // Index 7 gives key "7", which a color named "7" would share; the later put wins.
        palette.put(c.index + "", c);
    }

    @Override
    public String toString() {
        return "Palette[palette=" + palette +
                ']';
    }
}
