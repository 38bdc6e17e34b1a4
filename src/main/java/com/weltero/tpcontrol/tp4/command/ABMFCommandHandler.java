package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.command.bmfdatacommand.BMFDataCommand;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * @BMF -- The ^BMF data for the model at one address character: "@BMF" + address char + data.
 * The data applies to every state, except %C1..%C6, which name their state. Border, font, icon
 * and %C1..%C6 color values are sent as one character whose code is the number.
 * Example: "@BMFA%THello%SW1" sets the text of address 65 and shows it.
 */
public final class ABMFCommandHandler extends CharAddressCommandHandler {
    private static final List<Short> ALL_STATES = Collections.singletonList((short) 0);

    private final ArrayList<String> parts = new ArrayList<>();

    @Override
    public void parse(String command, short port, Tp4Player tp4Player) {
        super.parse(command, port, tp4Player);
        parts.clear();
        if (value != null) {
            BMFCommandHandler.splitData(value, parts);
        }
    }

    @Override
    protected void performAction(BaseModel model, Tp4Player tp4Player) {
        for (String part : parts) {
            BMFDataCommand.execute(part, model, ALL_STATES, tp4Player, true);
        }
    }
}
