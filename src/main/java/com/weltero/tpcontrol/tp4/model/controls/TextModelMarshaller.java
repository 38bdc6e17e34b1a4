package com.weltero.tpcontrol.tp4.model.controls;

import com.weltero.tpcontrol.tp4.model.Marshaller;
import com.weltero.tpcontrol.tp4.model.MarshallerUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Stores the source text and the editable and cursor flags of a TextModel. correct() does not run
 * after a load, so the flags it sets on text inputs must come from the stream. The prepared and
 * render text, the lines and the cursor position are rebuilt, with the cursor at the start.
 */
public final class TextModelMarshaller implements Marshaller<TextModel> {

    @Override
    public void marshall(DataOutputStream out, TextModel value) throws IOException {
        // -1 marks null (the last state of a text input has no text model), 0 a present model.
        if (value == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(0);
            MarshallerUtils.writeString(out, value.getSourceText());
            out.writeBoolean(value.isTextEditable());
            out.writeBoolean(value.isCursorVisible());
        }
    }

    @Override
    public TextModel unmarshall(DataInputStream in) throws IOException {
        if (in.readInt() == -1) {
            return null;
        }
        TextModel value = new TextModel();
        String sourceText = MarshallerUtils.readString(in);
        value.setTextEditable(in.readBoolean());
        value.setCursorVisible(in.readBoolean());
        value.setText(sourceText);
        return value;
    }
}
