/*
 * Lists the page transition animations as bare constants with no stored code, so any mapping to
 * them goes by name or ordinal; NONE is last, at ordinal 23.
 */
package com.weltero.tpcontrol.tp4.model.enums;

public enum PageAnimation {
    SLIDE_LEFT,
    SLIDE_RIGHT,
    SLIDE_UP,
    SLIDE_DOWN,
    BOUNCE_LEFT,
    BOUNCE_RIGHT,
    BOUNCE_UP,
    BOUNCE_DOWN,
    BLACK_GLASS_LEFT,
    BLACK_GLASS_RIGHT,
    FADE,
    DOOR_FADE_LEFT,
    DOOR_FADE_RIGHT,
    DOOR_FADE_UP,
    DOOR_FADE_DOWN,
    CURL_LOWER_LEFT,
    CURL_LOWER_RIGHT,
    CURL_UPPER_LEFT,
    CURL_UPPER_RIGHT,
    CENTER_DOOR_FADE_LEFT,
    CENTER_DOOR_FADE_RIGHT,
    CENTER_DOOR_FADE_UP,
    CENTER_DOOR_FADE_DOWN,
    NONE;
}
