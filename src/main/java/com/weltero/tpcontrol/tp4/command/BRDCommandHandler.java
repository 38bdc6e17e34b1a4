package com.weltero.tpcontrol.tp4.command;

import android.text.TextUtils;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.info.Border;

import java.util.ArrayList;

/**
 * BRD (Button Border)
 * <pre>
 * Sets the border of one or more button states by border name. Without a name, or with a name
 * the border palette does not hold, the border is removed.
 *
 * ^BRD-&lt;addresses&gt;,&lt;states&gt;[,&lt;border name&gt;]
 * Example: ^BRD-1,0,Single Line
 * </pre>
 */
public final class BRDCommandHandler extends WeakRangedStatedHandler {
    private final ArrayList<Border> borders = new ArrayList<>(1);

    @Override
    public void parse(String command, short port, Tp4Player tp4Player) {
        super.parse(command, port, tp4Player);
        borders.clear();
        if (value != null) {
            value = value.trim();
            borders.add(TextUtils.isEmpty(value) ? null : tp4Player.tp4Project.borderPalette.getBorderByName(value, false));
        }
    }

    @Override
    protected void performAction(ButtonModel button) {
        button.setBordersForStates(borders, statesRange);
    }
}
