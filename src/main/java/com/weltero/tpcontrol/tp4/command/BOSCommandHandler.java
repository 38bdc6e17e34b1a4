package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.command.bmfdatacommand.BMFHandler;
import com.weltero.tpcontrol.tp4.command.bmfdatacommand.VIDataCommandHandler;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;

/**
 * BOS (Button Video Slot)
 * <pre>
 * Fills one or more button states with the video stream, or clears the video fill.
 *
 * ^BOS-&lt;addresses&gt;,&lt;states&gt;,&lt;video slot&gt;
 * Example: ^BOS-1,0,1  shows the stream; ^BOS-1,0,0 clears it.
 * </pre>
 * Uses the same rule as %VI: slots 1 to 3 select the stream, any other value clears it.
 */
public final class BOSCommandHandler extends RangedStatedCommandHandler {
    private final BMFHandler videoFill = new VIDataCommandHandler();

    @Override
    public void parse(String command, short port, Tp4Player tp4Player) {
        super.parse(command, port, tp4Player);
        value = value == null ? null : value.trim();
    }

    @Override
    protected void performAction(BaseModel model, Tp4Player player) {
        videoFill.handle(model, statesRange, value, player);
    }
}
