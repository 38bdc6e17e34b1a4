package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.StateModel;

/**
 * BCT (Button Text Color)
 * <pre>
 * Sets the text color of one or more button states. The color is a palette name, a palette index or
 * "#RRGGBB[AA]".
 *
 * ^BCT-&lt;addresses&gt;,&lt;states&gt;,&lt;color&gt;
 * Example: ^BCT-1,0,Red
 * </pre>
 */
public final class BCTCommandHandler extends RangedColorHandler {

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
            model.setTextColor(color);
        } else {
            for (Short stateNumber : statesRange) {
                StateModel stateModel = model.getState(stateNumber - 1);
                if (stateModel != null) {
                    stateModel.setTextColor(color);
                }
            }
        }
    }
}
