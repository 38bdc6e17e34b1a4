package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.StateModel;

/**
 * BMP (Button Bitmap)
 * <pre>
 * Assigns a static bitmap to one or more button states. An empty name removes the bitmap.
 *
 * ^BMP-&lt;addresses&gt;,&lt;states&gt;,&lt;bitmap name&gt;
 * Example: ^BMP-1,0,a.png
 * </pre>
 */
public final class BMPCommandHandler extends RangedStatedCommandHandler {

    @Override
    public void parse(String command, short port, Tp4Player tp4Player) {
        super.parse(command, port, tp4Player);
        // A command ending right after the states comma clears the bitmap.
        value = value == null ? "" : value.trim();
    }

    @Override
    protected void performAction(BaseModel model, Tp4Player player) {
        // The dynamic flag is dropped before the name changes, so the old name is released as a
        // dynamic resource and the new one is loaded as a static image.
        if (statesRange.contains((short)0)) {
            model.setBitmapDynamic(false);
            model.setBitmapName(value);
        } else {
            for (Short stateNumber : statesRange) {
                StateModel stateModel = model.getState(stateNumber - 1);
                if (stateModel != null) {
                    stateModel.setBitmapDynamic(false);
                    stateModel.setBitmapName(value);
                }
            }
        }
    }
}
