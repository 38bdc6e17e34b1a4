/*
 * Writes a TextEffect as a null marker, number, start point, size, cut-out flag, a length-prefixed
 * pixel map and the name, and reads that layout back. The cached allocation is not written, so an
 * unmarshalled effect builds its own on first use.
 */
package com.weltero.tpcontrol.tp4.model.info;

import com.weltero.tpcontrol.tp4.model.Marshaller;
import com.weltero.tpcontrol.tp4.model.MarshallerUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class TextEffectMarshaller implements Marshaller<TextEffect> {

    @Override
    public void marshall(DataOutputStream out, TextEffect textEffect) throws IOException {
        if (textEffect == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(0);

            out.writeInt(textEffect.number);

            out.writeInt(textEffect.startX);
            out.writeInt(textEffect.startY);

            out.writeInt(textEffect.width);
            out.writeInt(textEffect.height);

            out.writeBoolean(textEffect.isCutOut);

            if (textEffect.pixelMap == null) {
                // A -1 length marks a null pixel map, distinct from an empty one, which is written
                // as length 0.
                out.writeInt(-1);
            } else {
                int pixels = textEffect.pixelMap.length;

                // The count is written before the pixels so the reader knows how many ints follow;
                // a 3-element map writes 3 and then three ints.
                out.writeInt(pixels);

                for (int i : textEffect.pixelMap) {
                    out.writeInt(i);
                }
            }

            MarshallerUtils.writeString(out, textEffect.name);
        }
    }

    @Override
    public TextEffect unmarshall(DataInputStream in) throws IOException {
        boolean isNull = (in.readInt()==-1);

        TextEffect textEffect = null;
        if (!isNull) {
            textEffect = new TextEffect();
            textEffect.number = in.readInt();
            textEffect.startX = in.readInt();
            textEffect.startY = in.readInt();
            textEffect.width = in.readInt();
            textEffect.height = in.readInt();
            textEffect.isCutOut = in.readBoolean();

            int pixels = in.readInt();
            // Any negative count restores null, and 0 yields an empty array.
            if (pixels < 0) {
                textEffect.pixelMap = null;
            } else {
                textEffect.pixelMap = new int[pixels];

                for (int i = 0; i < pixels; i++) {
                    textEffect.pixelMap[i] = in.readInt();
                }
            }

            textEffect.name = MarshallerUtils.readString(in);
        }

        return textEffect;
    }
}
