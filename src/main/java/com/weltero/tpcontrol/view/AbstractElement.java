package com.weltero.tpcontrol.view;

import android.view.ViewParent;

import com.weltero.tpcontrol.xml.page.State;
import com.weltero.tpcontrol.xml.page.XMLElement;

/**
 * This SHOULD be the parent class for every element on the screen. The
 * responsibility of each element on the screen is to know what to do when it is
 * touched, and when how to render it self to the screen.
 *
 */
public interface AbstractElement {

    public static final String CHANGE_DYNAMIC_IMG="com.weltero.CHANGE_DYNAMIC_IMAGE";

    /**
     * Should process the touch event, as well as the action
     * attached to the button or string or whatever
     *
     * @param event - The TouchEvent
     * @return true if the event was processed, false otherwise.
     */
    boolean onTouchEvent(TouchEvent event);
    /**
     * The second stage of touch handling. In AbstractButton, passwordTouch true only pulses the
     * channel and flips the page.
     */
    boolean onTouchEventContinue(TouchEvent event, boolean passwordTouch);

    /**
     * @return The current state
     */
    State getCurrentState();

    /**
     * This activates things like timers, and rendering
     */
    void activate();

    /**
     * Deactivte things related to timers and rendering
     */
    void deactivate();

    /**
     * This will return the XMLElement model this Element represents
     */
    XMLElement getXMLModel();

    /**
     * Has the same signature as View.getParent, so a View implementing this interface needs no
     * extra code.
     */
    ViewParent getParent();
}
