package com.weltero.tpcontrol.tp4.model.listeners;

import com.weltero.tpcontrol.tp4.animation.AnimProps;

/**
 * Receives the animation properties directly, unlike the model listeners that carry no values.
 */
public interface PopupAnimationListener {

    /**
     * Notify about animation change of a model.
     *
     * @param animation animations properties
     */
    void onAnimationChange(AnimProps animation);

    /**
     * Notify about change of related model clip area.
     *
     * @param animation animations properties
     */
    void onClipRectChanged(AnimProps animation);

}
