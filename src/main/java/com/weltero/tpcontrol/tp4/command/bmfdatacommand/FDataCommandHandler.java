package com.weltero.tpcontrol.tp4.command.bmfdatacommand;

import android.text.TextUtils;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.StateModel;
import com.weltero.tpcontrol.tp4.model.info.Font;

import java.util.Collection;

/**
 * %F: sets the font of a model or of its states, as ^FON does. The value is read as a number or,
 * failing that, as the code point of its first character. Fonts the project does not hold are
 * ignored.
 */
public final class FDataCommandHandler implements BMFHandler {

    @Override
    public void handle(BaseModel model, Collection<Short> states, String parameter, Tp4Player player) {
        if (TextUtils.isEmpty(parameter)) {
            return;
        }
        int fontIndex;
        try {
            fontIndex = Integer.parseInt(parameter.trim());
        } catch (NumberFormatException ignored) {
            fontIndex = parameter.codePointAt(0);
        }

        Font font = player.tp4Project.fonts.get(fontIndex);
        if (font == null) {
            return;
        }
        // Loaded first, as ^FON does, so the renderer finds the typeface.
        player.resourceManager.loadFont(font);

        if (states.contains((short)0)) {
            model.setFontIndex(fontIndex);
        } else {
            for (Short state : states) {
                StateModel stateModel = model.getState(state - 1);
                if (stateModel != null) {
                    stateModel.setFontIndex(fontIndex);
                }
            }
        }
    }
}
