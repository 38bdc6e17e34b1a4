package com.weltero.tpcontrol.tp4.model.listeners;

/**
 * Listener of sub page state changes.
 */
public interface SubPageViewListener {

    /**
     * Notify about a sub page being shown.
     */
    void onSubPageShow(String vObject, int resource, int popup);

    /**
     * Notify about a sub page being hidden.
     */
    void onSubPageHide(String vObject, int resource, int popup);

    /**
     * Notify about change of a padding mode.
     */
    void onSubPagePadding();

}
