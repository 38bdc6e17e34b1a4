/*
 * Sets whether a popup is modal. parse splits the text from index 5 on at ';' into a trimmed popup
 * name and an optional mode. execute finds the popup in popupModelsMap and calls setModal, and
 * does nothing when the name is unknown.
 */
package com.weltero.tpcontrol.tp4.command;

import android.text.TextUtils;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.PageModel;
import com.weltero.tpcontrol.utils.Logger;

//Page Popup set Modal Modal=True
public final class PPMCommandHandler implements CommandHandler {
    private String  popupName;
    private boolean isModal = false;

    public PPMCommandHandler () {
        // default constructor.
    }

    @Override
    public void parse (final String command, short port, final Tp4Player tp4Player) {
        isModal = false;
        popupName = null;
        // The arguments are assumed to start after a five-character prefix; a shorter command
        // makes substring throw.
        String str = command.substring(5);
        if (str != null) {
            String[] result = str.split(";");
            if (result.length > 0) {
                popupName = result[0].trim();
                // The mode is read only when there are exactly two fields; with one or three
                // fields isModal stays false.
                if (result.length == 2) {
                    String modelString = result[1].trim().toUpperCase();
                    // Any mode that starts with "M" after uppercasing, such as "modal", counts as
                    // modal.
                    if (modelString.indexOf("M") == 0)
                        isModal = true;
                    else {
                        // A numeric mode goes through Integer.decode, so "1" or "0x1" makes the
                        // popup modal. "0", "2" or undecodable text leaves it non-modal, since
                        // nVal then stays 0 or is not 1.
                        modelString = modelString.replaceAll("\\+", "_");
                        int nVal = 0;
                        try {
                            nVal = Integer.decode(modelString);
                        }
                        catch (NumberFormatException e) {
                            Logger.d(e.toString());
                        }
                        // Pop-Ups can only be no-Modal or modal, not TapToClose.
                        isModal = (nVal == 1);
                    }
                }
            }
        }
    }

    @Override
    public void execute (final Tp4Player tp4Player) {
        if (!TextUtils.isEmpty(popupName)) {
            PageModel pageModel = tp4Player.tp4Project.popupModelsMap.get(popupName);
            if (pageModel != null) {
                pageModel.setModal(isModal);
            }
        }
    }
}
