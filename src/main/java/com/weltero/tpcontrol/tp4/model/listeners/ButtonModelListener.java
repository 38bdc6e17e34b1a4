package com.weltero.tpcontrol.tp4.model.listeners;

/**
 * Listener of basic state changes of a {@link ButtonModel}.
 */
public interface ButtonModelListener extends ModelListener {

    /**
     * Called when the enabled state of the button model changes.
     */
    void onEnableStateChange();

    /**
     * Called when the visibility of the button model changes.
     */
    void onVisibilityStateChange();

}
