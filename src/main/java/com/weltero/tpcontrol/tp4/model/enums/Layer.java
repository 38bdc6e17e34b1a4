/*
 * Turns a draw-order string of digit codes into the sequence of layers, mapping each code through
 * parse.
 */
package com.weltero.tpcontrol.tp4.model.enums;

import java.util.ArrayList;

public enum Layer {
    FILL(1),
    BITMAP(2),
    ICON(3),
    TEXT(4),
    BORDER(5),
    UNKNOWN(-1);

    public final int value;

    Layer(int value) {
        this.value = value;
    }

    /**
     * Accepts digits only: a non-digit makes Integer.valueOf throw NumberFormatException, and null
     * fails on length(). An empty string takes the one-digit path and yields an empty array. For
     * example, "12345" has odd length and gives FILL, BITMAP, ICON, TEXT, BORDER, while "0102" is
     * read in pairs and gives FILL, BITMAP.
     */
    public static Layer[] parseLayers(String drawOrder) {
        int layersCount = drawOrder.length();
        // Zero-padded orders like "0102" use two digits per layer, otherwise one
        if (drawOrder.contains("0") && layersCount % 2 == 0) {
            ArrayList<Layer> result = new ArrayList<>(layersCount / 2);
            for (int i = 0, k = 0; i < layersCount; i += 2, ++k) {
                result.add(parse(Integer.valueOf(drawOrder.substring(i, i + 2))));
            }
            return result.toArray(new Layer[result.size()]);
        } else {
            ArrayList<Layer> result = new ArrayList<>(layersCount);
            for (int i = 0; i < layersCount; i++) {
                result.add(parse(Integer.valueOf(drawOrder.substring(i, i + 1))));
            }
            return result.toArray(new Layer[result.size()]);
        }
    }

    /**
     * Any code other than 1 to 5, 0 included, gives UNKNOWN.
     */
    public static Layer parse(int value) {
        for (Layer layer : Layer.values()) {
            if (layer.value == value) {
                return layer;
            }
        }
        return UNKNOWN;
    }

}
