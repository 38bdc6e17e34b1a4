/*
 * Writes a Resource as an int null marker, its refresh int, then eight strings in a fixed order,
 * and reads them back in that same order. The string order differs from the field declaration
 * order in Resource, so the two methods here, not the class, define the layout.
 */
package com.weltero.tpcontrol.tp4.model.info;

import com.weltero.tpcontrol.tp4.model.Marshaller;
import com.weltero.tpcontrol.tp4.model.MarshallerUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ResourceMarshaller implements Marshaller<Resource> {
    @Override
    public void marshall(DataOutputStream out, Resource resource) throws IOException {
        if (resource == null) {
            // -1 with nothing after it marks a null resource.
            out.writeInt(-1);
        } else {

            out.writeInt(0);

            // refresh goes first, ahead of every string, and unmarshall reads it first too.
            out.writeInt(resource.refresh);
            MarshallerUtils.writeString(out, resource.name);
            MarshallerUtils.writeString(out, resource.type);
            MarshallerUtils.writeString(out, resource.protocol);
            MarshallerUtils.writeString(out, resource.host);
            MarshallerUtils.writeString(out, resource.path);
            MarshallerUtils.writeString(out, resource.file);
            MarshallerUtils.writeString(out, resource.user);
            MarshallerUtils.writeString(out, resource.password);
        }
    }

    @Override
    public Resource unmarshall(DataInputStream in) throws IOException {
        boolean isNull = (in.readInt() == -1);

        Resource resource = null;
        if (!isNull) {
            resource = new Resource();

            resource.refresh = in.readInt();
            resource.name = MarshallerUtils.readString(in);
            resource.type = MarshallerUtils.readString(in);
            // The read value replaces the http default that Resource sets with whatever readString
            // returns.
            resource.protocol = MarshallerUtils.readString(in);
            resource.host = MarshallerUtils.readString(in);
            resource.path = MarshallerUtils.readString(in);
            resource.file = MarshallerUtils.readString(in);
            resource.user = MarshallerUtils.readString(in);
            resource.password = MarshallerUtils.readString(in);
        }

        return resource;
    }
}
