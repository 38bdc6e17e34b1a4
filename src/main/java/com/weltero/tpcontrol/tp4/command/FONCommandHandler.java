/*
 * Sets a font index on the addressed buttons, either on the button as a whole or on chosen states.
 * parse reads the index and loads the font resource right away. execute skips the update when the
 * value was not a number.
 */
package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.StateModel;
import com.weltero.tpcontrol.tp4.model.info.Font;
import com.weltero.tpcontrol.utils.Logger;

public final class FONCommandHandler extends RangedStatedCommandHandler {
	private int indexFont;

	@Override
	public void parse(String command, short port, Tp4Player tp4Player) {
		super.parse(command, port, tp4Player);
		value = value == null ? "" : value.trim();
		try {
			indexFont = Integer.parseInt(value);
		} catch (NumberFormatException ex) {
			indexFont = -1;
			Logger.w(ex.toString());
		}
		if (indexFont != -1) {
			// Loading happens here at parse time, and only when the index was numeric and the
			// project has a font for it.
			Font font = tp4Player.tp4Project.fonts.get(indexFont);
			if (font != null) {
				tp4Player.resourceManager.loadFont(font);
			}
		}
	}

	@Override
	protected void performAction(BaseModel baseModel, Tp4Player tp4Player) {
        // A state code of 0 targets the model itself; other codes are 1-based, so state 2 sets the
        // font on getState(1).
        if (statesRange.contains((short)0)) {
            baseModel.setFontIndex(indexFont);
        } else {
            for (int stateCode : statesRange) {
                StateModel stateModel = baseModel.getState(stateCode - 1);
                if (stateModel != null) {
					stateModel.setFontIndex(indexFont);
                }
            }
        }
	}

	@Override
	public void execute(Tp4Player tp4Player) {
		if (indexFont != -1) {
			super.execute(tp4Player);
		}
	}
}
