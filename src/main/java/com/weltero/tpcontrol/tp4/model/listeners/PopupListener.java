package com.weltero.tpcontrol.tp4.model.listeners;

import com.weltero.tpcontrol.tp4.controller.PageController;

/**
 * Both callbacks pass the page controller of the popup that is shown or hidden.
 */
public interface PopupListener {

    /**
     * Notify that a pop up is being shown.
     */
    void onPopupShow(PageController popupController);

    /**
     * Notify that a pop up is being hidden.
     */
    void onPopupHide(PageController popupController);

}
