/*
 * Writes and reads a BorderPalette as a marker followed by its indexed borders, named borders and
 * border styles, in that fixed order.
 */
package com.weltero.tpcontrol.tp4.model.info;

import com.weltero.tpcontrol.tp4.model.Marshaller;
import com.weltero.tpcontrol.tp4.model.MarshallerUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class BorderPaletteMarshaller implements Marshaller<BorderPalette> {
    private BorderMarshaller borderMarshaller = new BorderMarshaller();
    private BorderStyleMarshaller borderStyleMarshaller = new BorderStyleMarshaller();

    @Override
    public void marshall(DataOutputStream out, BorderPalette value) throws IOException {
        if (value == null) {
            out.writeInt(-1);   //null marker
            return;
        }
        out.writeInt(0);

        // Each map entry writes its Border in full, so a Border shared by several maps or styles
        // comes back as separate, equal copies after unmarshall, and changing one no longer
        // changes the others.
        MarshallerUtils.writeIndexedMap(out, value.indexedBorders, borderMarshaller);
        MarshallerUtils.writeNamedMap(out, value.namedBorders, borderMarshaller);
        MarshallerUtils.writeNamedMap(out, value.borderStyles, borderStyleMarshaller);
    }

    @Override
    public BorderPalette unmarshall(DataInputStream in) throws IOException {
        boolean isNull = in.readInt() == -1;
        if (isNull) {
            return null;
        }

        BorderPalette value = new BorderPalette();
        // Fills the maps the BorderPalette constructor already created, reading in the same order
        // marshall writes.
        MarshallerUtils.readIndexedMap(in, value.indexedBorders, borderMarshaller);
        MarshallerUtils.readNamedMap(in, value.namedBorders, borderMarshaller);
        MarshallerUtils.readNamedMap(in, value.borderStyles, borderStyleMarshaller);
        return value;
    }
}
