package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.StateModel;

/**
 * BBR (Button Bitmap Resource)
 * <pre>
 * Assigns a dynamic resource (see ^RAF) as the bitmap of one or more button states.
 *
 * ^BBR-&lt;addresses&gt;,&lt;states&gt;,&lt;resource name&gt;
 * Example: ^BBR-1,0,cam1
 * </pre>
 */
public final class BBRCommandHandler extends RangedStatedCommandHandler {

    @Override
    public void parse(String command, short port, Tp4Player tp4Player) {
        super.parse(command, port, tp4Player);
        value = value == null ? "" : value.trim();
    }

    @Override
    protected void performAction(BaseModel model, Tp4Player player) {
        // The name is set before the dynamic flag, so the listener is told of the new name as the
        // dynamic one and never of the old name.
        if (statesRange.contains((short)0)) {
            model.setBitmapName(value);
            model.setBitmapDynamic(true);
        } else {
            for (Short stateNumber : statesRange) {
                StateModel stateModel = model.getState(stateNumber - 1);
                if (stateModel != null) {
                    stateModel.setBitmapName(value);
                    stateModel.setBitmapDynamic(true);
                }
            }
        }
    }
}
