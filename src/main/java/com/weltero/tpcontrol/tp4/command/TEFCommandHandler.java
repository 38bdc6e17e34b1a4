package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.StateModel;
import com.weltero.tpcontrol.tp4.model.info.TextEffect;

/**
 * TEF (Text Effect)
 * <pre>
 * Sets effects for specific button states.
 *
 * TEF&lt;Device:Port:System&gt;,&lt;Btn:ChNo; -EBtn:ChNo&gt;-&lt;StateNo or SubpageName;
 * -EStateNo&gt;,&lt;Effect&gt;
 * Example(s):
 * TEF:2:4,10 22-1,lower
 *
 * Notes:
 * A button state can only have one effect at a time. Sending this command will override any previous effect for the specified state(s).
 * * The text effect name is looked up in the project's text effect palette; unknown names are ignored.
 * </pre>
 */
public final class TEFCommandHandler extends RangedStatedCommandHandler {
    private TextEffect textEffect;
    
    @Override
    public void parse(String commandText, short channelNumber, Tp4Player tp4player) {
        super.parse(commandText, channelNumber, tp4player);
        
        value = value == null ? "" : value.trim();
        textEffect = tp4player.tp4Project.textEffectPalette.get(value);
    }
    
    @Override
    public void execute(Tp4Player tp4player) {
        // nothing to apply when the effect name is not in the palette
        if (textEffect != null) {
            super.execute(tp4player);
        }
    }
    
    @Override
    protected void performAction(BaseModel model, Tp4Player player) {
        if (statesRange.contains((short)0)) {
            model.setTextEffect(textEffect);
        } else {
            for (Short stateNumber : statesRange) {
                StateModel stateModel = model.getState(stateNumber - 1);
                if (stateModel != null) {
                    stateModel.setTextEffect(textEffect);
                }
            }
        }
    }
}
