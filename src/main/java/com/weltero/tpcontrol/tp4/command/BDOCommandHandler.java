package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.StateModel;

/**
 * BDO (Button Draw Order)
 * <pre>
 * Sets the order in which the layers of one or more button states are drawn: 1 fill, 2 bitmap,
 * 3 icon, 4 text, 5 border. Each layer appears once.
 *
 * ^BDO-&lt;addresses&gt;,&lt;states&gt;,&lt;order&gt;
 * Example: ^BDO-1,0,12345
 * </pre>
 */
public final class BDOCommandHandler extends RangedStatedCommandHandler {

    @Override
    public void parse(String command, short port, Tp4Player tp4Player) {
        super.parse(command, port, tp4Player);
        value = value == null ? null : value.trim();
    }

    @Override
    public void execute(Tp4Player tp4Player) {
        if (isDrawOrder(value)) {
            super.execute(tp4Player);
        }
    }

    @Override
    protected void performAction(BaseModel model, Tp4Player player) {
        if (statesRange.contains((short)0)) {
            model.setDrawOrder(value);
        } else {
            for (Short stateNumber : statesRange) {
                StateModel stateModel = model.getState(stateNumber - 1);
                if (stateModel != null) {
                    stateModel.setStringDrawOrder(value);
                }
            }
        }
    }

    /**
     * True for exactly five digits that use each of 1 to 5 once, such as "13245".
     */
    public static boolean isDrawOrder(String drawOrder) {
        if (drawOrder == null || drawOrder.length() != 5) {
            return false;
        }
        // Each digit sets its own bit, so only a permutation of 1..5 sets bits 1 to 5 (62).
        int seenDigits = 0;
        for (int i = 0; i < 5; i++) {
            char c = drawOrder.charAt(i);
            if (c < '1' || c > '5') {
                return false;
            }
            seenDigits |= 1 << (c - '0');
        }
        return seenDigits == 62;
    }
}
