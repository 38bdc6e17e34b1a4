/*
 * Maps a button type string to an entry and, for the two general types, to the controller class
 * that handles them.
 */
package com.weltero.tpcontrol.tp4.model.enums;

import com.weltero.tpcontrol.tp4.controller.GeneralButtonController;

public enum ButtonType {
    GENERAL("general", GeneralButtonController.class),
    MULTISTATE_GENERAL("multiGeneral", GeneralButtonController.class),
    BARGRAPH("bargraph", null),
    MULTISTATE_BARGRAPH("multiBargraph", null),
    JOYSTICK("joystick", null),
    TEXT_INPUT("textArea", null),
    LISTBOX("listBox", null),
    SUBPAGEVIEW("subPageView", null),

    UNKNOWN("", null);

    public final String name;
    /**
     * Only GENERAL and MULTISTATE_GENERAL name a controller, and both use GeneralButtonController.
     * The others, UNKNOWN included, hold null, so callers must check before using it.
     */
    public final Class controllerClass;

    ButtonType(String name, Class controllerClass) {
        this.name = name;
        this.controllerClass = controllerClass;
    }

    /**
     * Uses an exact, case-sensitive match, e.g. "multiGeneral" gives MULTISTATE_GENERAL but
     * "MultiGeneral" does not. A null or unmatched string falls to UNKNOWN.
     */
    public static ButtonType parse(String name) {
        for (ButtonType type : ButtonType.values()) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
