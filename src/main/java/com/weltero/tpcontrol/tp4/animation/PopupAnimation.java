/*
 * Lifecycle of a popup animation that can be played, reversed, queried and cancelled.
 */
package com.weltero.tpcontrol.tp4.animation;

public interface PopupAnimation {
    void play();

    void reverse();

    boolean isStarted();

    boolean isEnded();

    boolean willPopupBeVisible();

    void cancelAndHide();
}
