/*
 * Adds a palette colour to the ranged, stated parse. After the superclass fills the address range,
 * the state range and the value, the value is looked up in the project colour palette. The result
 * is kept in color for subclasses to use in performAction.
 */
package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.info.ColorPalette;

public abstract class RangedColorHandler extends RangedStatedCommandHandler {
    protected int    color;

    public RangedColorHandler () {
        // default constructor.
    }

    @Override
    public void parse (final String command, short port, final Tp4Player tp4Player) {
        super.parse(command, port, tp4Player);
        ColorPalette colorPalette = tp4Player.tp4Project.colorPalette;
        color = colorPalette.getColor(value);
    }
}
