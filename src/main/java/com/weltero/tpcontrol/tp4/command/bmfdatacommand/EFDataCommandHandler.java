package com.weltero.tpcontrol.tp4.command.bmfdatacommand;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.StateModel;
import com.weltero.tpcontrol.tp4.model.info.TextEffect;

import java.util.Collection;

/**
 * %EF: sets the text effect of a model or of its states by palette name, as ^TEF does. Names the
 * text effect palette does not hold are ignored.
 */
public final class EFDataCommandHandler implements BMFHandler {

    @Override
    public void handle(BaseModel model, Collection<Short> states, String parameter, Tp4Player player) {
        TextEffect textEffect = player.tp4Project.textEffectPalette.get(parameter == null ? "" : parameter.trim());
        if (textEffect == null) {
            return;
        }

        if (states.contains((short)0)) {
            model.setTextEffect(textEffect);
        } else {
            for (Short state : states) {
                StateModel stateModel = model.getState(state - 1);
                if (stateModel != null) {
                    stateModel.setTextEffect(textEffect);
                }
            }
        }
    }
}
