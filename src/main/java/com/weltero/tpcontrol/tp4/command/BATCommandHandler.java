package com.weltero.tpcontrol.tp4.command;

import android.text.TextUtils;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.StateModel;

/**
 * BAT (Button Append Text)
 * <pre>
 * Appends text to the text of the given button states.
 *
 * ^BAT-&lt;addresses&gt;,&lt;states&gt;,&lt;text&gt;
 * Example: ^BAT-1,0,!  appends "!" to every state of the buttons at address 1.
 * </pre>
 */
public class BATCommandHandler extends RangedStatedCommandHandler {

    @Override
    public void execute(Tp4Player tp4Player) {
        // Nothing is appended when no text follows the states.
        if (!TextUtils.isEmpty(value)) {
            super.execute(tp4Player);
        }
    }

    @Override
    protected void performAction(BaseModel model, Tp4Player player) {
        if (statesRange.contains((short)0)) {
            model.appendText(value);
        } else {
            for (Short stateNumber : statesRange) {
                StateModel stateModel = model.getState(stateNumber - 1);
                if (stateModel != null) {
                    stateModel.appendText(value);
                }
            }
        }
    }
}
