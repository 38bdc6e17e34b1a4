/*
 * Drives the picture sequence of a multi-state button through stateAnimator. Turning it on
 * animates from the current state index toward the last state, and turning it off animates back
 * toward the first; INVERT feedback swaps the two ends. Auto-repeating buttons keep a running
 * animation alive through prolongRepeat on each turnOn and end it with stopRepeat on turnOff.
 * Blink requests are posted to the application handler, and shutDown stops the animator.
 */
package com.weltero.tpcontrol.tp4.controller;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.enums.Feedback;

public final class MultistateButtonController extends GeneralButtonController {
    public static final boolean DEBUG = false;

    public MultistateButtonController(final ButtonModel buttonModel, final Tp4Player tp4Player) {
        super(buttonModel, tp4Player);
    }

    @Override
    public void turnOff() {
        final boolean isRepeating = buttonModel.isAutoRepeat();
        final boolean isRunningAnimation = stateAnimator.isRunningAnimation();
        final int lastPicture = buttonModel.getLastStateIndex();

        // Turns off feedback except for momentary auto repeat that is not animating yet.
        if (!isRepeating || isRunningAnimation || buttonModel.getFeedback() != Feedback.MOMENTARY) {
            final int firstPicture = buttonModel.getFirstStateIndex();
            // With INVERT feedback, the off state ends at the last picture instead of the first.
            final int finishPicture = buttonModel.getFeedback() == Feedback.INVERT ?
                    lastPicture : firstPicture;
            final int startPicture = buttonModel.getStateIndex();

            // A disabled button only gets its animation disabled
            if (buttonModel.isDisabled()) {
                stateAnimator.disableAnimation();
            } else if (isRunningAnimation) {
                // While an animation runs, an auto-repeating button ends its repeat loop instead
                // of starting a new down animation.
                if (isRepeating) {
                    stateAnimator.stopRepeat();
                } else {
                    stateAnimator.animateWithDownTime(startPicture, finishPicture, false);
                }
            } else {
                stateAnimator.animateWithDownTime(startPicture, finishPicture, false);
            }
        }
    }

    @Override
    public void turnOn() {
        // A disabled button ignores turnOn entirely, whereas turnOff still disables its animation.
        if (!buttonModel.isDisabled()) {
            final boolean isRepeating = buttonModel.isAutoRepeat();
            final boolean isRunningAnimation = stateAnimator.isRunningAnimation();
            final int lastPicture = buttonModel.getLastStateIndex();
            final int firstPicture = buttonModel.getFirstStateIndex();
            final int finishPicture = buttonModel.getFeedback() == Feedback.INVERT ?
                    firstPicture : lastPicture;
            final int startPicture = buttonModel.getStateIndex();

            // Turn on feedback.
            if (isRunningAnimation) {
                if (isRepeating) {
                    // An already running repeat is extended rather than restarted.
                    stateAnimator.prolongRepeat();
                } else {
                    stateAnimator.animateWithUpTime(startPicture, finishPicture, false);
                }
            } else {
                // Only a fresh animation is started in repeat mode; a running non-repeating
                // animation is redirected without it.
                stateAnimator.animateWithUpTime(startPicture, finishPicture, isRepeating);
            }
        }
    }

    @Override
    public void executeBlink(final boolean on) {
        if (!buttonModel.isDisabled()) {
            // The toggle runs later on the handler's thread. The disabled check here happens when
            // the request is posted, and turnOn checks again when it runs.
            Application.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (on) {
                        turnOn();
                    } else {
                        turnOff();
                    }
                }
            });
        }
    }

    public final void shutDown() {
        stateAnimator.shutDown();
    }
}
