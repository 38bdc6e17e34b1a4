/*
 * Serializes a TextEffectPalette as a null marker plus its effect list, delegating each effect to
 * one shared TextEffectMarshaller, and on reading rebuilds the palette's lookup maps.
 */
package com.weltero.tpcontrol.tp4.model.info;

import com.weltero.tpcontrol.tp4.model.Marshaller;
import com.weltero.tpcontrol.tp4.model.MarshallerUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class TextEffectPaletteMarshaller implements Marshaller<TextEffectPalette> {

    private final TextEffectMarshaller textEffectMarshaller = new TextEffectMarshaller();

    @Override
    public void marshall(DataOutputStream out, TextEffectPalette textEffectPalette) throws IOException {
        if (textEffectPalette == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(0);

            // Only the list is written; the two maps are derived from it and are not stored.
            MarshallerUtils.writeList(out, textEffectPalette.textEffects, textEffectMarshaller);
        }
    }
    @Override
    public TextEffectPalette unmarshall(DataInputStream in) throws IOException {
        boolean isNull = (in.readInt() == -1);

        TextEffectPalette textEffectPalette = null;
        if (!isNull) {
            textEffectPalette = new TextEffectPalette();

            MarshallerUtils.readList(in, textEffectPalette.textEffects, textEffectMarshaller);
            // readList fills only the list, so index must run before the palette is used, or get
            // would find nothing.
            textEffectPalette.index();
        }

        return textEffectPalette;
    }
}
