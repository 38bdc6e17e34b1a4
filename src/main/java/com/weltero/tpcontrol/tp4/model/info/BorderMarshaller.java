/*
 * Converts a Border to and from a binary stream made of an int marker, the eight edge values, then
 * the name and the border ID. unmarshall must read in exactly the order marshall writes, or every
 * later field shifts.
 */
package com.weltero.tpcontrol.tp4.model.info;

import com.weltero.tpcontrol.tp4.model.Marshaller;
import com.weltero.tpcontrol.tp4.model.MarshallerUtils;
import com.weltero.tpcontrol.tp4.model.enums.BorderID;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class BorderMarshaller implements Marshaller<Border> {
    @Override
    public void marshall(DataOutputStream out, Border value) throws IOException {
        if (value == null) {
            out.writeInt(-1);   //null marker
            return;
        }
        // 0 marks a present value; when reading, any marker other than -1 counts as present.
        out.writeInt(0);

        out.writeInt(value.fillTop);
        out.writeInt(value.fillLeft);
        out.writeInt(value.fillBottom);
        out.writeInt(value.fillRight);

        out.writeInt(value.textTop);
        out.writeInt(value.textLeft);
        out.writeInt(value.textBottom);
        out.writeInt(value.textRight);

        MarshallerUtils.writeString(out, value.name);
        MarshallerUtils.writeEnum(out, value.borderID);
    }

    @Override
    public Border unmarshall(DataInputStream in) throws IOException {
        boolean isNull = in.readInt() == -1;
        if (isNull) {
            return null;
        }

        // Built with the no-argument constructor, so borderID comes from the stream rather than
        // being derived from the name again.
        Border value = new Border();
        value.fillTop = in.readInt();
        value.fillLeft = in.readInt();
        value.fillBottom = in.readInt();
        value.fillRight = in.readInt();

        value.textTop = in.readInt();
        value.textLeft = in.readInt();
        value.textBottom = in.readInt();
        value.textRight = in.readInt();

        // Name and ID use the shared string and enum helpers, so their layout must match
        // MarshallerUtils.writeString and writeEnum.
        value.name = MarshallerUtils.readString(in);
        value.borderID = MarshallerUtils.readEnum(in, BorderID.class);
        return value;
    }
}
