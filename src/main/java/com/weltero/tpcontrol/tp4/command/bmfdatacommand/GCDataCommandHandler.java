package com.weltero.tpcontrol.tp4.command.bmfdatacommand;

import android.text.TextUtils;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;

import java.util.Collection;

/**
 * %GC: sets the slider color of a bargraph or the cursor color of a joystick, as ^GSC does.
 * Other button types are unchanged.
 */
public final class GCDataCommandHandler implements BMFHandler {

    @Override
    public void handle(BaseModel model, Collection<Short> states, String parameter, Tp4Player player) {
        if (TextUtils.isEmpty(parameter) || !(model instanceof ButtonModel)) {
            return;
        }
        ButtonModel buttonModel = (ButtonModel) model;
        int color = player.tp4Project.colorPalette.getColor(parameter.trim());
        switch (buttonModel.getButtonType()) {
            case JOYSTICK:
                buttonModel.setCursorColor(color);
                break;
            case BARGRAPH:
                buttonModel.setSliderColor(color);
                break;
            default:
                break;
        }
    }
}
