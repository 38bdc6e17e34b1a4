package com.weltero.tpcontrol.tp4.model.listeners;

/**
 * No argument is passed, so the new modality is read from the popup model.
 */
public interface PopupModelListener {

    /**
     * Notify about change modality of a {@link PopupModel}.
     */
    void onModalityChange();

}
