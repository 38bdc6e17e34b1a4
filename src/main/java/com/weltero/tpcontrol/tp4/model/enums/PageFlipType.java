/*
 * Maps page flip command strings to button types; each constant holds one or more aliases, and
 * parse returns the first constant with an alias equal to the input ignoring case.
 */
package com.weltero.tpcontrol.tp4.model.enums;

/**
 * Enumeration for the types of page flip buttons
 */
public enum PageFlipType {
    NEXT_PAGE               ("stan"),
    PREVIOUS_PAGE           ("prev"),
    SHOW_POPUP              ("sShow", "Show"),
    HIDE_POPUP              ("sHide", "Hide"),
    TOGGLE_POPUP            ("sToggle", "Togg"),
    HIDE_GROUP              ("scClear", "ClearG", "scGroup"),
    HIDE_POPUP_ON_PAGE      ("scPage", "ClearP"),
    HIDE_ALL_POPUPS         ("scPanel", "ClearA"),
    FORGET                  ("forget"),
    STANDARD_ANIMATED       ("stanAni"),
    STANDARD_PREVIOUS_ANIMATED("prevAni"),
    UNKNOWN;

    public final String[] values;

    PageFlipType(String... values) {
        this.values = values;
    }

    /**
     * UNKNOWN holds no aliases, so it never matches; null or unrecognized input falls through to
     * it. For example "SHOW" matches SHOW_POPUP through its "Show" alias.
     */
    public static PageFlipType parse(String value) {
        for (PageFlipType type : PageFlipType.values()) {
            for (String typeValue : type.values) {
                if (typeValue.equalsIgnoreCase(value)) {
                    return type;
                }
            }
        }
        return UNKNOWN;
    }
}
