/*
 * Selects which content layout CustomDialog inflates into its content area.
 */
package com.weltero.tpcontrol.view;

public enum CustomDialogType {
    DEFAULT, LOCKOUT_SETTINGS, LOCKOUT_ENTER_PIN_CODE, ONLY_FOR_LICENSE
}
