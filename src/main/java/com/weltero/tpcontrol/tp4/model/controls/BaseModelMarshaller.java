/*
 * Writes a BaseModel's fields to a binary stream and reads them back in the same fixed order,
 * using StateModelMarshaller for the state list. Reading fills the instance given to setBaseModel
 * rather than creating one, so setBaseModel must be called before unmarshall. Listeners are not
 * written; after reading, each state is linked back to the model as its StateListener.
 */
package com.weltero.tpcontrol.tp4.model.controls;

import com.weltero.tpcontrol.tp4.model.Marshaller;
import com.weltero.tpcontrol.tp4.model.MarshallerUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class BaseModelMarshaller implements Marshaller<BaseModel>
{
    /**
     * The target that unmarshall fills in and returns; it stays null until setBaseModel is called.
     */
    private BaseModel baseModel;
    private StateModelMarshaller stateModelMarshaller = new StateModelMarshaller();

    @Override
    public void marshall(DataOutputStream stream, BaseModel baseModel) throws IOException
    {
        // The field order here is the stream format and must match unmarshall read for read.
        // DataOutputStream writes each int as 4 bytes, each short as 2 and each boolean as 1.
        stream.writeInt(baseModel.stateCount);
        stream.writeInt(baseModel.firstStateIndex);
        stream.writeInt(baseModel.lastStateIndex);
        stream.writeInt(baseModel.id);
        stream.writeInt(baseModel.x);
        stream.writeInt(baseModel.y);
        stream.writeInt(baseModel.width);
        stream.writeInt(baseModel.height);
        stream.writeInt(baseModel.stateIndex);
        // The packed port codes are written as stored, so they carry whatever correct() last
        // computed rather than being rebuilt from the port and code pairs.
        stream.writeInt(baseModel.channelPortCode);
        stream.writeInt(baseModel.addressPortCode);
        stream.writeShort(baseModel.addressPort);
        stream.writeShort(baseModel.addressCode);
        stream.writeShort(baseModel.channelPort);
        stream.writeShort(baseModel.channelCode);
        stream.writeBoolean(baseModel.isDraggable);
        stream.writeInt(baseModel.draggableGroup);
        MarshallerUtils.writeString(stream, baseModel.name);
        MarshallerUtils.writeList(stream, baseModel.states, stateModelMarshaller);
    }

    @Override
    public BaseModel unmarshall(DataInputStream stream) throws IOException
    {
        baseModel.stateCount = stream.readInt();
        baseModel.firstStateIndex = stream.readInt();
        baseModel.lastStateIndex = stream.readInt();
        baseModel.id = stream.readInt();
        baseModel.x = stream.readInt();
        baseModel.y = stream.readInt();
        baseModel.width = stream.readInt();
        baseModel.height = stream.readInt();
        baseModel.stateIndex = stream.readInt();
        baseModel.channelPortCode = stream.readInt();
        baseModel.addressPortCode = stream.readInt();
        baseModel.addressPort = stream.readShort();
        baseModel.addressCode = stream.readShort();
        baseModel.channelPort = stream.readShort();
        baseModel.channelCode = stream.readShort();
        baseModel.isDraggable = stream.readBoolean();
        baseModel.draggableGroup = stream.readInt();
        baseModel.name = MarshallerUtils.readString(stream);
        MarshallerUtils.readList(stream, baseModel.states, stateModelMarshaller);
        // State listener links are not part of the stream, so each state in the list is pointed
        // back at the model to restore callback forwarding.
        for (StateModel stateModel : baseModel.states)
        {
            stateModel.setListener(baseModel);
        }
        return baseModel;
    }

    public void setBaseModel(BaseModel baseModel)
    {
        this.baseModel = baseModel;
    }
}
