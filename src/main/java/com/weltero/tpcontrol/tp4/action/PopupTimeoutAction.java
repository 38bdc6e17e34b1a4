/*
 * Timeout action for one popup: when it fires, it hides the popup described by the given
 * PopupInfo, passing that info's controller and parent page id to the PopupManager.
 */
package com.weltero.tpcontrol.tp4.action;

import com.weltero.tpcontrol.tp4.manager.PopupManager;

public final class PopupTimeoutAction implements Runnable {
    private final PopupManager.PopupInfo popupInfo;
    private final PopupManager popupManager;

    public PopupTimeoutAction(final PopupManager.PopupInfo popupInfo, final PopupManager popupManager) {
        this.popupInfo = popupInfo;
        this.popupManager = popupManager;
    }

    @Override
    public void run() {
        popupManager.hidePopup(popupInfo.controller, popupInfo.parentPageId);
    }
}
