package com.weltero.tpcontrol.tp4.command;

import android.text.TextUtils;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.info.Border;
import com.weltero.tpcontrol.tp4.model.info.BorderPalette;
import com.weltero.tpcontrol.tp4.model.info.BorderStyle;

import java.util.ArrayList;

/**
 * BOR (Button Border style)
 * <pre>
 * Sets the border of one or more buttons by border style name, border name or border number.
 * A style gives the off state and the on state their own border.
 *
 * ^BOR-&lt;addresses&gt;,&lt;style, name or number&gt;
 * Example: ^BOR-1,Double Line  or  ^BOR-1,5
 * </pre>
 */
public final class BORCommandHandler extends ButtonModelCommandHandler {
    private ArrayList<Border> borders;

    @Override
    public void parse(String command, short port, Tp4Player tp4Player) {
        super.parse(command, port, tp4Player);
        borders = getBorders(tp4Player.tp4Project.borderPalette, value);
    }

    @Override
    public void execute(Tp4Player tp4Player) {
        if (borders != null) {
            super.execute(tp4Player);
        }
    }

    @Override
    protected void performAction(ButtonModel buttonModel) {
        buttonModel.setBorders(borders);
    }

    /**
     * Looks the text up first as a border style (off border, then on border), then as a border
     * name, then as a border number. A text that is not a number uses the code point of its first
     * character as the number. Returns null when nothing is found.
     */
    public static ArrayList<Border> getBorders(BorderPalette borderPalette, String text) {
        String name = text == null ? "" : text.trim();
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        ArrayList<Border> result = new ArrayList<>(2);

        BorderStyle borderStyle = borderPalette.getBordersForStyle(name);
        if (borderStyle != null) {
            result.add(borderStyle.offStateBorder);
            result.add(borderStyle.onStateBorder);
            return result;
        }

        Border border = borderPalette.getBorderByName(name, false);
        if (border == null) {
            int number;
            try {
                number = Integer.parseInt(name);
            } catch (NumberFormatException e) {
                number = name.codePointAt(0);
            }
            border = borderPalette.getBorderByIndex(number);
        }
        if (border == null) {
            return null;
        }
        result.add(border);
        return result;
    }
}
