/*
 * A bargraph button that chooses its displayed state from the controller's level, mapping the
 * model's level range onto its first to last state indexes, optionally inverted.
 */
package com.weltero.tpcontrol.tp4.view;

import com.weltero.tpcontrol.tp4.controller.AbstractButtonController;
import com.weltero.tpcontrol.tp4.model.utils.LevelHelper;

public final class MultistateBargraph extends Button {

    private final int firstStateIndex;
    private final int lastStateIndex;

    public MultistateBargraph(AbstractPage page, AbstractButtonController controller) {
        super(page, controller);
        firstStateIndex = buttonModel.getFirstStateIndex();
        lastStateIndex = buttonModel.getLastStateIndex();
        // Sets the initial state at construction, so the object must be built on the main thread
        // because super.onViewChange checks it.
        onViewChange();
    }

    @Override
    public void onViewChange() {
        // A disabled bargraph always shows its first state, whatever the level.
        int stateIndex = firstStateIndex;
        if (!buttonModel.isDisabled()) {
            stateIndex = LevelHelper.scaleLevelToValueRange(
                    buttonController.getLevelValue(),
                    buttonModel.getRangeLow(), buttonModel.getRangeHigh(),
                    firstStateIndex, lastStateIndex,
                    buttonModel.isRangeInvert());
        }
        buttonModel.setStateIndex(stateIndex);
        super.onViewChange();
    }
}
