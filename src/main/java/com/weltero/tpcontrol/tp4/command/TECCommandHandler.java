package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.StateModel;

/**
 * TEC (Text Effect Color)
 * <pre>
 * Sets the color for one or more states-text effects.
 *
 * TEC
 * &lt;Device:Port:System&gt;,&lt;Btn:ChNo; -EBtn:ChNo&gt;-&lt;StateNo or SubpageName;
 * -EStateNo&gt;,&lt;Color&gt;
 * Example(s):
 * TEC 1:2:4,1012-3,Red
 * TEC 5001:400:4,1002:1 -1005:1,Blue
 * </pre>
 */
public final class TECCommandHandler extends RangedColorHandler {
    @Override
    protected void performAction(BaseModel model, Tp4Player player) {
        if (statesRange.contains((short)0)) {
            model.setTextEffectColor(color);
        } else {
            for (Short stateNumber : statesRange) {
                StateModel stateModel = model.getState(stateNumber - 1);
                if (stateModel != null) {
                    stateModel.setTextEffectColor(color);
                }
            }
        }
    }
}
