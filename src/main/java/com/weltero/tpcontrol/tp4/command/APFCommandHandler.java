package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.enums.PageFlipType;
import com.weltero.tpcontrol.tp4.model.info.PageFlip;

/**
 * ^APF -- Adds a page flip to the addressed buttons: "^APF-codes,action[,page]", for example
 * "^APF-5,Show,Menu". The action is one of the short or long names (Stan/StandardPage,
 * Prev/PreviousPage, Show/ShowPopup, Hide/HidePopup, Togg/TogglePopup, ClearG/ClearGroup,
 * ClearP/ClearPage, ClearA/ClearAll), in any letter case; any other action adds nothing. Each
 * command appends a new flip, so repeated commands add repeated entries.
 */
public final class APFCommandHandler extends ButtonModelCommandHandler {
    private PageFlipType flipType;
    private String pageName;

    @Override
    public void parse(String command, short port, Tp4Player tp4Player) {
        super.parse(command, port, tp4Player);
        flipType = PageFlipType.UNKNOWN;
        pageName = null;
        if (value != null) {
            // "Show,Menu" gives the action and the page; more fields are ignored.
            String[] parameters = value.split(",");
            if (parameters.length > 0) {
                if (parameters.length > 1) {
                    pageName = parameters[1].trim();
                }
                flipType = parseAction(parameters[0].trim());
            }
        }
    }

    @Override
    public void execute(Tp4Player tp4Player) {
        if (flipType != PageFlipType.UNKNOWN) {
            super.execute(tp4Player);
        }
    }

    @Override
    protected void performAction(ButtonModel buttonModel) {
        buttonModel.addPageFlip(new PageFlip(flipType, pageName));
    }

    /**
     * Maps an action name to its flip type, as DPFCommandHandler does; UNKNOWN for other names.
     */
    private static PageFlipType parseAction(String action) {
        if (action.equalsIgnoreCase("Stan") || action.equalsIgnoreCase("StandardPage")) {
            return PageFlipType.NEXT_PAGE;
        } else if (action.equalsIgnoreCase("Prev") || action.equalsIgnoreCase("PreviousPage")) {
            return PageFlipType.PREVIOUS_PAGE;
        } else if (action.equalsIgnoreCase("Show") || action.equalsIgnoreCase("ShowPopup")) {
            return PageFlipType.SHOW_POPUP;
        } else if (action.equalsIgnoreCase("Hide") || action.equalsIgnoreCase("HidePopup")) {
            return PageFlipType.HIDE_POPUP;
        } else if (action.equalsIgnoreCase("Togg") || action.equalsIgnoreCase("TogglePopup")) {
            return PageFlipType.TOGGLE_POPUP;
        } else if (action.equalsIgnoreCase("ClearG") || action.equalsIgnoreCase("ClearGroup")) {
            return PageFlipType.HIDE_GROUP;
        } else if (action.equalsIgnoreCase("ClearP") || action.equalsIgnoreCase("ClearPage")) {
            return PageFlipType.HIDE_POPUP_ON_PAGE;
        } else if (action.equalsIgnoreCase("ClearA") || action.equalsIgnoreCase("ClearAll")) {
            return PageFlipType.HIDE_ALL_POPUPS;
        }
        return PageFlipType.UNKNOWN;
    }
}
