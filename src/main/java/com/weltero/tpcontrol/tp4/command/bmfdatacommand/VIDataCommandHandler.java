/*
 * Sets the video fill of a model or of selected states: a parameter that parses to 1, 2 or 3 gives
 * STREAM, anything else gives UNKNOWN.
 */
package com.weltero.tpcontrol.tp4.command.bmfdatacommand;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.StateModel;
import com.weltero.tpcontrol.tp4.model.enums.VideoFill;

import java.util.Collection;

/**
 * Used for display of video in range of button models
 */
public final class VIDataCommandHandler implements BMFHandler {

    @Override
    public void handle(BaseModel model, Collection<Short> states, String parameter, Tp4Player player) {
        int i = 0;
        try {
            // A null or non-numeric parameter makes parseInt throw NumberFormatException and
            // leaves i at 0, so "abc" and "7" both end as UNKNOWN.
            i = Integer.parseInt(parameter);
        } catch (NumberFormatException ignored) {
        }
        // values 1 to 3 select the video stream, anything else clears it
        VideoFill enumerator = i > 0 && i < 4 ? VideoFill.STREAM : VideoFill.UNKNOWN;
        // State 0 targets the model and skips the loop; other entries are 1-based, so state 1 maps
        // to getState(0), and missing states are skipped.
        if (states.contains((short)0)) {
            model.setVideoFill(enumerator);
        } else {
            for (Short state1 : states) {
                StateModel state = model.getState(state1 - 1);
                if (state != null) {
                    state.setVideoFill(enumerator);
                }
            }
        }
    }
}
