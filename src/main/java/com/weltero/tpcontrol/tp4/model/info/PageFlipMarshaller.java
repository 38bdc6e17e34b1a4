/*
 * Serializes a PageFlip as an int null marker followed by its type, written through
 * MarshallerUtils.writeEnum, and then its value string; unmarshall reads the same order back.
 */
package com.weltero.tpcontrol.tp4.model.info;

import com.weltero.tpcontrol.tp4.model.Marshaller;
import com.weltero.tpcontrol.tp4.model.MarshallerUtils;
import com.weltero.tpcontrol.tp4.model.enums.PageFlipType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PageFlipMarshaller implements Marshaller<PageFlip> {
    @Override
    public void marshall(DataOutputStream out, PageFlip pageFlip) throws IOException {
        if (pageFlip == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(0);

            // unmarshall reads the enum first, with PageFlipType.class as the target type, and the
            // string second, so this order must stay fixed or the stream misaligns.
            MarshallerUtils.writeEnum(out, pageFlip.type);
            MarshallerUtils.writeString(out, pageFlip.value);
        }
    }

    @Override
    public PageFlip unmarshall(DataInputStream in) throws IOException {
        boolean isNull = (in.readInt()==-1);

        PageFlip pageFlip = null;
        if (!isNull) {
            pageFlip = new PageFlip();

            pageFlip.type = MarshallerUtils.readEnum(in, PageFlipType.class);
            pageFlip.value = MarshallerUtils.readString(in);
        }

        return pageFlip;
    }
}
