package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.StateModel;

/**
 * BSO (Button Sound)
 * <pre>
 * Sets the sound played when a button state is pressed. An empty name removes the sound.
 *
 * ^BSO-&lt;addresses&gt;,&lt;states&gt;,&lt;sound file&gt;
 * Example: ^BSO-1,0,click.wav
 * </pre>
 */
public final class BSOCommandHandler extends RangedStatedCommandHandler {

    @Override
    public void parse(String command, short port, Tp4Player tp4Player) {
        super.parse(command, port, tp4Player);
        value = value == null ? "" : value.trim();
    }

    @Override
    protected void performAction(BaseModel model, Tp4Player player) {
        if (statesRange.contains((short)0)) {
            model.setSound(value);
        } else {
            for (Short stateNumber : statesRange) {
                StateModel stateModel = model.getState(stateNumber - 1);
                if (stateModel != null) {
                    stateModel.setSound(value);
                }
            }
        }
    }
}
