/*
 * Writes and reads a ColorPalette as a marker followed by its index map and name map, using the
 * shared map helpers with an inner marshaller for boxed ints.
 */
package com.weltero.tpcontrol.tp4.model.info;

import com.weltero.tpcontrol.tp4.model.Marshaller;
import com.weltero.tpcontrol.tp4.model.MarshallerUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ColorPaletteMarshaller implements Marshaller<ColorPalette> {
    /**
     * Each value is written as marker 0 followed by the int, so a colour of -1 (0xFFFFFFFF) is
     * never mistaken for the null marker; null writes only -1.
     */
    private final Marshaller<Integer> integerMarshaller = new Marshaller<Integer>() {
        @Override
        public void marshall(DataOutputStream out, Integer value) throws IOException {
            if (value == null) {
                out.writeInt(-1);   //null marker
                return;
            }
            out.writeInt(0);
            out.writeInt(value);
        }

        @Override
        public Integer unmarshall(DataInputStream in) throws IOException {
            boolean isNull = in.readInt() == -1;
            if (isNull) {
                return null;
            }
            return in.readInt();
        }
    };

    @Override
    public void marshall(DataOutputStream out, ColorPalette value) throws IOException {
        if (value == null) {
            out.writeInt(-1);   //null marker
            return;
        }
        out.writeInt(0);

        // Index map first, then name map; unmarshall reads in the same order into the maps the
        // ColorPalette constructor already created.
        MarshallerUtils.writeIndexedMap(out, value.indexedColors, integerMarshaller);
        MarshallerUtils.writeNamedMap(out, value.namedColors, integerMarshaller);
    }

    @Override
    public ColorPalette unmarshall(DataInputStream in) throws IOException {
        boolean isNull = in.readInt() == -1;
        if (isNull) {
            return null;
        }

        ColorPalette value = new ColorPalette();
        MarshallerUtils.readIndexedMap(in, value.indexedColors, integerMarshaller);
        MarshallerUtils.readNamedMap(in, value.namedColors, integerMarshaller);
        return value;
    }
}
