/*
 * Turns a StateModel into a binary stream and back, starting with an int marker that is -1 for
 * null and 0 otherwise. Fixed-width numbers and flags come first, followed by the border, the
 * justifications, the strings, the text model, the text effect and the draw order, using the
 * nested marshallers and MarshallerUtils. unmarshall must read every value in exactly the order
 * marshall writes it, so any change to one method needs the same change in the other. Fields are
 * assigned directly, so no listener events fire and a restored model has no listener.
 */
package com.weltero.tpcontrol.tp4.model.controls;

import com.weltero.tpcontrol.tp4.model.Marshaller;
import com.weltero.tpcontrol.tp4.model.MarshallerUtils;
import com.weltero.tpcontrol.tp4.model.enums.Justification;
import com.weltero.tpcontrol.tp4.model.enums.Layer;
import com.weltero.tpcontrol.tp4.model.enums.VideoFill;
import com.weltero.tpcontrol.tp4.model.info.BorderMarshaller;
import com.weltero.tpcontrol.tp4.model.info.TextEffectMarshaller;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class StateModelMarshaller implements Marshaller<StateModel> {

    /**
     * One instance of each nested marshaller is reused for every call.
     */
    private BorderMarshaller borderMarshaller = new BorderMarshaller();
    private TextModelMarshaller textModelMarshaller = new TextModelMarshaller();
    private TextEffectMarshaller textEffectMarshaller = new TextEffectMarshaller();

    @Override
    public void marshall(DataOutputStream out, StateModel data) throws IOException {
        if (data == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(0);

            out.writeInt(data.number);
            out.writeInt(data.textX);
            out.writeInt(data.textY);
            out.writeInt(data.bitmapX);
            out.writeInt(data.bitmapY);
            out.writeInt(data.iconX);
            out.writeInt(data.iconY);

            out.writeInt(data.fontIndex);
            out.writeInt(data.borderColor);
            out.writeInt(data.fillColor);
            out.writeInt(data.textColor);
            out.writeInt(data.textEffectColor);

            out.writeInt(data.iconSlot);
            // Stored as the enum ordinal, so reordering VideoFill constants changes what existing
            // data decodes to.
            out.writeInt(data.videoFill.ordinal());

            out.writeFloat(data.opacity);

            out.writeBoolean(data.isTextWordWrapped);
            out.writeBoolean(data.isBitmapDynamic);
            out.writeBoolean(data.isScaledToFit);

            borderMarshaller.marshall(out, data.border);

            MarshallerUtils.writeEnum(out, data.bitmapJustification);
            MarshallerUtils.writeEnum(out, data.iconJustification);
            MarshallerUtils.writeEnum(out, data.textJustification);

            MarshallerUtils.writeString(out, data.sound);
            MarshallerUtils.writeString(out, data.bitmapName);
            MarshallerUtils.writeString(out, data.chameleonImageName);
            MarshallerUtils.writeString(out, data.videoUrl);

            textModelMarshaller.marshall(out, data.textModel);
            textEffectMarshaller.marshall(out, data.textEffect);

            // A length of -1 stands for a null array, so a null array and an empty one (length 0)
            // stay different after a round trip.
            Layer[] drawOrder = data.drawOrder;
            if (drawOrder == null) {
                out.writeInt(-1);
            } else {
                out.writeInt(drawOrder.length);
                for (Layer layer : drawOrder) {
                    MarshallerUtils.writeEnum(out, layer);
                }
            }
        }
    }

    @Override
    public StateModel unmarshall(DataInputStream src) throws IOException {
        // Only -1 means null; any other marker value is read as a present model.
        boolean isNull = src.readInt() == -1;
        if (isNull) {
            return null;
        }
        // The constructor's defaults, including the default draw order, are overwritten by the
        // values read below.
        StateModel dst = new StateModel();

        dst.number = src.readInt();
        dst.textX = src.readInt();
        dst.textY = src.readInt();
        dst.bitmapX = src.readInt();
        dst.bitmapY = src.readInt();
        dst.iconX = src.readInt();
        dst.iconY = src.readInt();

        dst.fontIndex = src.readInt();
        dst.borderColor = src.readInt();
        dst.fillColor = src.readInt();
        dst.textColor = src.readInt();
        dst.textEffectColor = src.readInt();

        dst.iconSlot = src.readInt();
        // VideoFill.parse turns the stored ordinal back into a constant.
        dst.videoFill = VideoFill.parse(src.readInt());

        dst.opacity = src.readFloat();

        dst.isTextWordWrapped = src.readBoolean();
        dst.isBitmapDynamic = src.readBoolean();
        dst.isScaledToFit = src.readBoolean();

        dst.border = borderMarshaller.unmarshall(src);

        dst.bitmapJustification = MarshallerUtils.readEnum(src, Justification.class);
        dst.iconJustification = MarshallerUtils.readEnum(src, Justification.class);
        dst.textJustification = MarshallerUtils.readEnum(src, Justification.class);

        dst.sound = MarshallerUtils.readString(src);
        dst.bitmapName = MarshallerUtils.readString(src);
        dst.chameleonImageName = MarshallerUtils.readString(src);
        dst.videoUrl = MarshallerUtils.readString(src);

        dst.textModel = textModelMarshaller.unmarshall(src);
        dst.textEffect = textEffectMarshaller.unmarshall(src);

        int drawOrderSize = src.readInt();
        // A negative size, which marshall writes as -1 for a null array, restores drawOrder as
        // null.
        if (drawOrderSize < 0) {
            dst.drawOrder = null;
        } else {
            dst.drawOrder = new Layer[drawOrderSize];
            for (int i = 0; i < drawOrderSize; i++) {
                dst.drawOrder[i] = MarshallerUtils.readEnum(src, Layer.class);
            }
        }
        return dst;
    }
}
