/*
 * Toast kinds; each one except SETTINGS selects an icon in ToastMaker.
 */
package com.weltero.tpcontrol.utils;

public enum ToastType {
    INFORMATION,
    STT,
    TPCLOUD,
    WARNING,
    MOBILE_CONNECTION,
    SETTINGS
}
