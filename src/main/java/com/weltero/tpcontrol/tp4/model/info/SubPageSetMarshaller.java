/*
 * Serializes a SubPageSet as a null marker, its id, width and height ints, its name and its list
 * of item ids, then rebuilds one through the int-taking setters.
 */
package com.weltero.tpcontrol.tp4.model.info;

import com.weltero.tpcontrol.tp4.model.Marshaller;
import com.weltero.tpcontrol.tp4.model.MarshallerUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Serializes {@link SubPageSet} objects.
 */
public class SubPageSetMarshaller implements Marshaller<SubPageSet> {

    @Override
    public void marshall(final DataOutputStream out, final SubPageSet value) throws IOException {
        if (value == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(0);
            // A SubPageSet reaching here needs a non-null id, because the Integer from getId is
            // unboxed into writeInt.
            out.writeInt(value.getId());
            out.writeInt(value.getPageWidth());
            out.writeInt(value.getPageHeight());
            MarshallerUtils.writeString(out, value.getName());
            MarshallerUtils.writeListInteger(out, value.getItems());
        }
    }

    @Override
    public SubPageSet unmarshall(final DataInputStream in) throws IOException {
        final boolean isNull = (in.readInt() == -1);

        SubPageSet subPageSet = null;
        if (!isNull) {
            subPageSet = new SubPageSet();
            subPageSet.setId(in.readInt());
            subPageSet.setPageWidth(in.readInt());
            subPageSet.setPageHeight(in.readInt());
            subPageSet.setName(MarshallerUtils.readString(in));
            // Items are read into the list the new set already owns rather than into a new list,
            // since getItems returns that final list.
            MarshallerUtils.readListInteger(in, subPageSet.getItems());
        }
        return subPageSet;
    }
}
