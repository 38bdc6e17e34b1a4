package com.weltero.tpcontrol.tp4.command.bmfdatacommand;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.enums.Cursor;
import com.weltero.tpcontrol.tp4.model.enums.Slider;

import java.util.Collection;

/**
 * %GN: sets the slider of a bargraph or the cursor of a joystick by name, as ^GSN does. Other
 * button types are unchanged.
 */
public final class GNDataCommandHandler implements BMFHandler {

    @Override
    public void handle(BaseModel model, Collection<Short> states, String parameter, Tp4Player player) {
        if (!(model instanceof ButtonModel)) {
            return;
        }
        ButtonModel buttonModel = (ButtonModel) model;
        String name = parameter == null ? null : parameter.trim();
        switch (buttonModel.getButtonType()) {
            case JOYSTICK:
                buttonModel.setCursor(Cursor.parse(name));
                break;
            case BARGRAPH:
                buttonModel.setSlider(Slider.parse(name));
                break;
            default:
                break;
        }
    }
}
