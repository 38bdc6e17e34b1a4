package com.weltero.tpcontrol.tp4.model.listeners;

import com.weltero.tpcontrol.tp4.model.controls.BaseModel;

/**
 * Basic changes of a {@link BaseModel}.
 */
public interface ModelListener {

    /**
     * Promote change of a {@link BaseModel}.
     */
    void onStateChange(BaseModel model);

    /**
     * These callbacks carry no values, so listeners read the new position, size or view from the
     * model itself.
     */
    void onPositionChange();

    void onSizeChange();

    void onViewChange();

    /**
     * The flags tell whether the video fill mode and the video source changed.
     */
    void onVideoFillChange(boolean videoFillChanged, boolean videoSourceChanged);

}
