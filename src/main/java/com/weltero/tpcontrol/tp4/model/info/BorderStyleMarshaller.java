/*
 * Writes and reads a BorderStyle as a marker followed by the on and off borders, each carrying its
 * own null marker through BorderMarshaller.
 */
package com.weltero.tpcontrol.tp4.model.info;

import com.weltero.tpcontrol.tp4.model.Marshaller;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class BorderStyleMarshaller implements Marshaller<BorderStyle> {
    private final BorderMarshaller borderMarshaller = new BorderMarshaller();

    @Override
    public void marshall(DataOutputStream out, BorderStyle value) throws IOException {
        if (value == null) {
            out.writeInt(-1);   //null marker
            return;
        }
        out.writeInt(0);

        // On before off; unmarshall reads in this order, so swapping either side would swap the
        // states.
        borderMarshaller.marshall(out, value.onStateBorder);
        borderMarshaller.marshall(out, value.offStateBorder);
    }

    @Override
    public BorderStyle unmarshall(DataInputStream in) throws IOException {
        boolean isNull = in.readInt() == -1;
        if (isNull) {
            return null;
        }

        BorderStyle value = new BorderStyle();
        // Each read builds a new Border, so after loading a style shares no objects with the
        // palette's maps.
        value.onStateBorder = borderMarshaller.unmarshall(in);
        value.offStateBorder = borderMarshaller.unmarshall(in);
        return value;
    }
}
