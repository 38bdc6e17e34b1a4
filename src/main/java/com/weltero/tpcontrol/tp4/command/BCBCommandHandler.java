package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.StateModel;

/**
 * BCB (Button Border Color)
 * <pre>
 * Sets the border color of one or more button states. The color is a palette name, a palette index or
 * "#RRGGBB[AA]".
 *
 * ^BCB-&lt;addresses&gt;,&lt;states&gt;,&lt;color&gt;
 * Example: ^BCB-1,0,Red
 * </pre>
 */
public final class BCBCommandHandler extends RangedColorHandler {

    @Override
    public void execute(Tp4Player player) {
        // Without a color after the states nothing is changed.
        if (value != null) {
            super.execute(player);
        }
    }

    @Override
    protected void performAction(BaseModel model, Tp4Player player) {
        if (statesRange.contains((short)0)) {
            model.setBorderColor(color);
        } else {
            for (Short stateNumber : statesRange) {
                StateModel stateModel = model.getState(stateNumber - 1);
                if (stateModel != null) {
                    stateModel.setBorderColor(color);
                }
            }
        }
    }
}
