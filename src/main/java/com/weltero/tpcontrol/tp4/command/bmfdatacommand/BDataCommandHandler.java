package com.weltero.tpcontrol.tp4.command.bmfdatacommand;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.command.BORCommandHandler;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.info.Border;

import java.util.ArrayList;
import java.util.Collection;

/**
 * %B: sets the border of a button by style name, border name or number, as ^BOR does. States are
 * not used: a style gives the off and on states their own border.
 */
public final class BDataCommandHandler implements BMFHandler {

    @Override
    public void handle(BaseModel model, Collection<Short> states, String parameter, Tp4Player player) {
        if (model instanceof ButtonModel) {
            ArrayList<Border> borders = BORCommandHandler.getBorders(player.tp4Project.borderPalette, parameter);
            if (borders != null) {
                ((ButtonModel) model).setBorders(borders);
            }
        }
    }
}
