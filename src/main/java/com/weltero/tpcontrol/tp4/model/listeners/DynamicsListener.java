package com.weltero.tpcontrol.tp4.model.listeners;

import com.weltero.tpcontrol.tp4.model.controls.BaseModel;

/**
 * Receives dynamic show and hide events and state or icon changes. Each call carries the affected
 * model.
 */
public interface DynamicsListener {

    /**
     * Notify about dynamic hiding of a model.
     */
    void onDynamicHiding(BaseModel model, String resource);

    /**
     * Notify about dynamic showing of a model.
     */
    void onDynamicShowing(BaseModel model, String resource);

    /**
     * Promote state change of a model.
     */
    void onStateChange(BaseModel model, int fromState, int toState);

    /**
     * Promote icon state change of a model.
     */
    void onIconChange(BaseModel model, int fromSlot, int toSlot);

}
