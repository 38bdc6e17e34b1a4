package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.StateModel;

/**
 * BMI (Button Mask Image)
 * <pre>
 * Sets the chameleon (mask) image of one or more button states. An empty name removes it.
 *
 * ^BMI-&lt;addresses&gt;,&lt;states&gt;,&lt;mask image&gt;
 * Example: ^BMI-1,0,mask.png
 * </pre>
 */
public final class BMICommandHandler extends RangedStatedCommandHandler {

    @Override
    public void parse(String command, short port, Tp4Player tp4Player) {
        super.parse(command, port, tp4Player);
        value = value == null ? "" : value.trim();
    }

    @Override
    protected void performAction(BaseModel model, Tp4Player player) {
        if (statesRange.contains((short)0)) {
            model.setChameleonImage(value);
        } else {
            for (Short stateNumber : statesRange) {
                StateModel stateModel = model.getState(stateNumber - 1);
                if (stateModel != null) {
                    stateModel.setChameleonImageName(value);
                }
            }
        }
    }
}
