/*
 * Sets a popup's show time. parse needs exactly two ';'-separated fields after the first five
 * characters: an untrimmed popup name and a time for Integer.decode. execute stores the time on
 * the popup model from popupModelsMap.
 */
package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.PageModel;

//Page Show Time
public final class PSTCommandHandler implements CommandHandler {
    private String popupName;
    private Integer showTime;

    public PSTCommandHandler () {
        // default constructor.
    }

    @Override
    public void parse (final String command, short port, final Tp4Player tp4Player) {
        popupName = null;
        showTime = null;
        String str = command.substring(5);
        if (str != null) {
            String[] result = str.split(";");
            // With one or three fields, both values stay null and execute does nothing.
            if (result.length == 2) {
                popupName = result[0];
                // A non-numeric time leaves showTime null, so execute does nothing.
                try {
                    showTime = Integer.decode(result[1]);
                } catch (NumberFormatException e) {
                    showTime = null;
                }
            }
        }
    }

    @Override
    public void execute (final Tp4Player tp4Player) {
        if (popupName != null && showTime != null) {
            PageModel pageModel = tp4Player.tp4Project.popupModelsMap.get(popupName);
            if (pageModel != null) {
                // The parsed value is scaled by 100, so a time of 5 is stored as 500.
                pageModel.setShowTime(showTime * 100);
            }
        }
    }
}
