package com.weltero.tpcontrol.tp4.model.listeners;

/**
 * Receives feedback changes. No argument is passed, so implementations read the new feedback from
 * their own model.
 */
public interface ControllerListener {

    /**
     * Notify about a change of the visible click/touch feedback of a
     * {@link ButtonModel}.
     */
    void onFeedbackChange();

}
