package com.weltero.tpcontrol.tp4.model.listeners;

/**
 * Listener of sub page state changes.
 */
public interface SubPageViewListener {

    /**
     * Notify about a sub page being shown.
     */
    void onSubPageShow(String name, int position, int time);

    /**
     * Notify about a sub page being hidden.
     */
    void onSubPageHide(String name, int position, int time);

    /**
     * Notify about change of a padding mode.
     */
    void onSubPagePadding();

}
