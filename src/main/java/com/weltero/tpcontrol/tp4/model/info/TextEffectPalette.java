/*
 * Keeps text effects in a list and in two lookup maps, by name and by number, which add fills
 * together.
 */
package com.weltero.tpcontrol.tp4.model.info;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.TreeMap;

public final class TextEffectPalette implements Serializable {

    private final TreeMap<String, TextEffect> namedTextEffects = new TreeMap<>();
    private final TreeMap<Integer, TextEffect> indexedTextEffects = new TreeMap<>();

    final ArrayList<TextEffect> textEffects = new ArrayList<>();

    public void add(TextEffect textEffect){
        textEffects.add(textEffect);

        namedTextEffects.put(textEffect.name, textEffect);
        indexedTextEffects.put(textEffect.number, textEffect);
    }

    /**
     * Strings that Integer.decode accepts, such as 5 or 0x1F, look up by number; anything else
     * looks up by name.
     */
    public TextEffect get(String s) {
        TextEffect result;
        try {
            Integer number = Integer.decode(s);
            result = indexedTextEffects.get(number);
        } catch (NumberFormatException e) {
            result = namedTextEffects.get(s);
        }

        return result;
    }

    /**
     * Rebuilds both maps from the list; this is needed after the list is filled directly, as the
     * marshaller does.
     */
    public void index() {
        for (TextEffect textEffect : textEffects) {
            namedTextEffects.put(textEffect.name, textEffect);
            indexedTextEffects.put(textEffect.number, textEffect);
        }
    }
}
