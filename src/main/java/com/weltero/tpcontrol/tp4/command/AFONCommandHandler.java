package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.info.Font;

/**
 * @FON -- Sets the font of every state of the addressed model: "@FON" + address char + font char.
 * The font index is the low byte of the character after the address. Only a font the project
 * holds is applied, and it is loaded while parsing, as ^FON does.
 */
public final class AFONCommandHandler extends CharAddressCommandHandler {
    private int indexFont;

    @Override
    public void parse(String command, short port, Tp4Player tp4Player) {
        super.parse(command, port, tp4Player);
        // -1 marks a missing index or a font the project does not hold; execute then skips.
        indexFont = -1;
        if (value != null && value.length() > 0) {
            int index = value.charAt(0) & 0xFF;
            Font font = tp4Player.tp4Project.fonts.get(index);
            if (font != null) {
                tp4Player.resourceManager.loadFont(font);
                indexFont = index;
            }
        }
    }

    @Override
    public void execute(Tp4Player tp4Player) {
        if (indexFont != -1) {
            super.execute(tp4Player);
        }
    }

    @Override
    protected void performAction(BaseModel model, Tp4Player tp4Player) {
        model.setFontIndex(indexFont);
    }
}
