package com.weltero.tpcontrol.tp4.command.bmfdatacommand;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.enums.Feedback;

import java.util.Collection;

/**
 * %OT: sets the feedback type of a button by title (None, Channel, Invert, On, Momentary, Blink),
 * as ^BFB does. Unknown titles are ignored.
 */
public final class OTDataCommandHandler implements BMFHandler {

    @Override
    public void handle(BaseModel model, Collection<Short> states, String parameter, Tp4Player player) {
        Feedback feedback = parameter == null ? null : Feedback.find(parameter.trim());
        if (feedback != null && model instanceof ButtonModel) {
            ((ButtonModel) model).setFeedback(feedback);
        }
    }
}
