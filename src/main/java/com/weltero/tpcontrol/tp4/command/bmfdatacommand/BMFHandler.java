package com.weltero.tpcontrol.tp4.command.bmfdatacommand;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;

import java.util.Collection;

/**
 * One %-code of a ^BMF or @BMF command. States are 1-based and 0 means the whole model; parameter
 * is the text that follows the code, for example "Red" for "%CFRed".
 */
public interface BMFHandler {
    void handle(BaseModel model, Collection<Short> states, String parameter, Tp4Player player);
}
