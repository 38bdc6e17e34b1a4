package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.enums.Feedback;

/**
 * BFB (Button Feedback)
 * <pre>
 * Sets the feedback type of one or more buttons: None, Channel, Invert, On, Momentary or Blink.
 *
 * ^BFB-&lt;addresses&gt;,&lt;feedback&gt;
 * Example: ^BFB-1,Momentary
 * </pre>
 */
public final class BFBCommandHandler extends ButtonModelCommandHandler {
    private Feedback feedback;

    @Override
    public void parse(String command, short port, Tp4Player tp4Player) {
        super.parse(command, port, tp4Player);
        // Matched against the feedback titles; an unknown title leaves feedback null.
        feedback = value == null ? null : Feedback.find(value.trim());
    }

    @Override
    public void execute(Tp4Player tp4Player) {
        if (feedback != null) {
            super.execute(tp4Player);
        }
    }

    @Override
    protected void performAction(ButtonModel buttonModel) {
        buttonModel.setFeedback(feedback);
    }
}
