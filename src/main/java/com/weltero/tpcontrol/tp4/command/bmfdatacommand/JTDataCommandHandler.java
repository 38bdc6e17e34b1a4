package com.weltero.tpcontrol.tp4.command.bmfdatacommand;

import android.text.TextUtils;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.command.CommandHelper;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.StateModel;
import com.weltero.tpcontrol.tp4.model.enums.Justification;

import java.util.Collection;

/**
 * %JT and %J: set the text justification of a model or of its states, as ^JST does, e.g. "%JT5"
 * or "%JT0,10,20" (absolute at 10,20).
 */
public final class JTDataCommandHandler implements BMFHandler {

    @Override
    public void handle(BaseModel model, Collection<Short> states, String parameter, Tp4Player player) {
        CommandHelper.JustificationValues values = parse(parameter);
        if (values == null) {
            return;
        }

        if (states.contains((short)0)) {
            model.setTextJustification(values.justification, values.x, values.y);
        } else {
            for (Short state : states) {
                StateModel stateModel = model.getState(state - 1);
                if (stateModel != null) {
                    stateModel.setTextJustification(values.justification, values.x, values.y);
                }
            }
        }
    }

    /**
     * Reads "j[,x,y]". A first character below 32 is a justification sent as a raw character code,
     * as @BMF does. Returns null for an empty value.
     */
    static CommandHelper.JustificationValues parse(String parameter) {
        if (TextUtils.isEmpty(parameter)) {
            return null;
        }
        if (parameter.charAt(0) < 32) {
            CommandHelper.JustificationValues values = new CommandHelper.JustificationValues();
            values.justification = Justification.parse(parameter.charAt(0));
            return values;
        }
        return CommandHelper.parseJustificationStringForBMF(parameter.trim());
    }
}
