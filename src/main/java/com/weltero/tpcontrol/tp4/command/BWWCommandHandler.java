package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.StateModel;

/**
 * BWW (Button Word Wrap)
 * <pre>
 * Turns word wrap of the text of one or more button states on (1) or off (0).
 *
 * ^BWW-&lt;addresses&gt;,&lt;states&gt;,&lt;0|1&gt;
 * Example: ^BWW-1,0,1
 * </pre>
 */
public final class BWWCommandHandler extends RangedStatedCommandHandler {

    @Override
    public void parse(String command, short port, Tp4Player tp4Player) {
        super.parse(command, port, tp4Player);
        value = value == null ? null : value.trim();
    }

    @Override
    public void execute(Tp4Player tp4Player) {
        // Without a value word wrap is left as it is.
        if (value != null) {
            super.execute(tp4Player);
        }
    }

    @Override
    protected void performAction(BaseModel model, Tp4Player player) {
        // Same rule as %WW: only "1" turns wrapping on.
        boolean enabled = value.equals("1");
        if (statesRange.contains((short)0)) {
            model.setWordWrap(enabled);
        } else {
            for (Short stateNumber : statesRange) {
                StateModel stateModel = model.getState(stateNumber - 1);
                if (stateModel != null) {
                    stateModel.setTextWordWrapped(enabled);
                }
            }
        }
    }
}
