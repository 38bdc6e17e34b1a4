/*
 * Writes an Icon as a null marker, its number, a boolean flag and its name, and reads the same
 * sequence back into a new Icon.
 */
package com.weltero.tpcontrol.tp4.model.info;

import com.weltero.tpcontrol.tp4.model.Marshaller;
import com.weltero.tpcontrol.tp4.model.MarshallerUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class IconMarshaller implements Marshaller<Icon> {

    @Override
    public void marshall(DataOutputStream out, Icon icon) throws IOException {
        if (icon == null) {
            // -1 alone encodes null, and the reader then returns null without reading further.
            out.writeInt(-1);
        } else {
            out.writeInt(0);
            out.writeInt(icon.number);
            out.writeBoolean(icon.isDynamic);
            MarshallerUtils.writeString(out, icon.name);
        }
    }

    @Override
    public Icon unmarshall(DataInputStream in) throws IOException {
        // The marker must be read before any field, and only -1 means null.
        boolean isNull = (in.readInt()==-1);

        Icon icon = null;
        if (!isNull) {
            icon = new Icon();
            icon.number = in.readInt();
            icon.isDynamic = in.readBoolean();
            icon.name = MarshallerUtils.readString(in);
        }

        return icon;
    }
}
