/*
 * Writes a Font to a data stream and reads it back in the same fixed order: an int null marker,
 * five ints, then four strings through MarshallerUtils. The stream carries no field names, so both
 * methods must keep that order in step.
 */
package com.weltero.tpcontrol.tp4.model.info;

import com.weltero.tpcontrol.tp4.model.Marshaller;
import com.weltero.tpcontrol.tp4.model.MarshallerUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class FontMarshaller implements Marshaller<Font> {
    @Override
    public void marshall(DataOutputStream out, Font font) throws IOException {
        if (font == null) {
            // A -1 marker alone stands for null, and no fields follow it.
            out.writeInt(-1);
        } else {
            out.writeInt(0);

            out.writeInt(font.number);
            out.writeInt(font.fileSize);
            out.writeInt(font.faceIndex);
            out.writeInt(font.size);
            out.writeInt(font.usageCount);
            MarshallerUtils.writeString(out, font.file);
            MarshallerUtils.writeString(out, font.name);
            MarshallerUtils.writeString(out, font.subfamilyName);
            MarshallerUtils.writeString(out, font.fullName);
        }
    }

    @Override
    public Font unmarshall(DataInputStream in) throws IOException {
        // Any marker other than -1 counts as present, so the writer's 0 and any other value both
        // lead to reading all nine fields.
        boolean isNull = (in.readInt()==-1);

        Font font = null;
        if (!isNull) {
            font = new Font();

            font.number = in.readInt();
            font.fileSize = in.readInt();
            font.faceIndex = in.readInt();
            font.size = in.readInt();
            font.usageCount = in.readInt();
            font.file = MarshallerUtils.readString(in);
            font.name = MarshallerUtils.readString(in);
            font.subfamilyName = MarshallerUtils.readString(in);
            font.fullName = MarshallerUtils.readString(in);
        }

        return font;
    }
}
