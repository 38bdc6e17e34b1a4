/*
 * Applies the parsed justification to a button's bitmap. A state range that contains 0 targets the
 * button as a whole; otherwise each listed state is changed by itself.
 */
package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.controls.StateModel;

public final class JSBCommandHandler extends JCommandHandler {

    @Override
    protected void performAction(ButtonModel button) {
        if(statesRange.contains((short) 0)) {
            button.setBitmapJustification(justification, x, y);
        }
        else {
            for(Short index : statesRange) {
                // getState is indexed from 0, so range entry 1 becomes index 0; a null state is
                // skipped.
                final StateModel state = button.getState(index - 1);
                if(state != null) {
                    state.setBitmapJustification(justification, x, y);
                }
            }
        }
    }
}
