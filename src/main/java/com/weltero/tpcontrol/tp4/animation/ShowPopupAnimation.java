/*
 * Slides, fades or slide-fades a popup onto its page by animating the x, y, alpha and clip values
 * of the popup's AnimProps with ObjectAnimators, then hands control back to PopupManager. play()
 * builds the animators once through initAnimation, shows the popup at its start position and
 * starts them all together. When they finish uncancelled, onAnimationEnd schedules the popup's
 * timeout, or hides the popup if reverse() has flipped the direction. cancelAndHide stops and
 * discards the animators and resets the flags so a later play() rebuilds everything from the
 * current model.
 */
package com.weltero.tpcontrol.tp4.animation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;

import com.weltero.tpcontrol.tp4.controller.PageController;
import com.weltero.tpcontrol.tp4.manager.PopupManager;
import com.weltero.tpcontrol.tp4.model.Tp4Project;
import com.weltero.tpcontrol.tp4.model.controls.PageModel;
import com.weltero.tpcontrol.tp4.model.utils.ModelsHelper;

import java.util.HashSet;

/**
 * Acts as its own animator listener, but only one animator of the set carries it, so each run
 * produces one set of callbacks for the whole effect.
 */
public final class ShowPopupAnimation implements PopupAnimation, Animator.AnimatorListener {

    private final PopupManager popupManager;
    private final PageController popupController;
    private final PageModel popupModel;
    private final PopupManager.PopupInfo popupInfo;
    /**
     * Receives every animated value; ObjectAnimator finds the "x", "y" and "alpha" setters on it
     * by property name.
     */
    private final AnimProps animProps;

    private boolean isStarted;
    /**
     * Set by onAnimationCancel and cleared by onAnimationStart, so onAnimationEnd can tell a
     * cancelled run from a finished one.
     */
    private boolean isCancelled;
    /**
     * A HashSet has no fixed iteration order, so which animator gets the listener is arbitrary;
     * that works only because all of them share one duration and interpolator.
     */
    private final HashSet<ObjectAnimator> animators = new HashSet<>();
    private boolean isEnded;
    /**
     * Toggled by reverse(); decides whether a finished run hides the popup or schedules its
     * timeout.
     */
    private boolean isReversed;

    public ShowPopupAnimation(PopupManager.PopupInfo popupInfo, PopupManager popupManager) {
        this.popupManager = popupManager;
        this.popupController = popupInfo.controller;
        this.popupModel = popupController.model;
        this.popupInfo = popupInfo;
        this.animProps = popupInfo.animProps;
    }

    /**
     * Builds the animators for the model's show effect and puts animProps at the effect's start
     * state; a show time of zero or less builds none.
     */
    private void initAnimation() {
        final Tp4Project tp4Project = this.popupController.tp4Player.tp4Project;
        final int duration = popupModel.getShowTime();
        final int width = popupModel.getWidth();
        final int height = popupModel.getHeight();
        final float modelX = popupModel.getX();
        final float modelY = popupModel.getY();
        final float dragPosX = this.animProps.dragPosition.x;
        final float dragPosY = this.animProps.dragPosition.y;
        // The drag delta moves both the resting point and the show location by the same amount, so
        // x and y end up equal to the drag position. Example: model x 100, drag x 150 gives delta
        // 50, x 150, and a show location of 300 becomes showX 350.
        final float dragDeltaX = dragPosX - modelX;
        final float dragDeltaY = dragPosY - modelY;
        final float x = modelX + dragDeltaX;
        final float y = modelY + dragDeltaY;
        // The show location is clamped to the screen size before the drag shift is added.
        final float showX = Math.min(popupModel.getShowLocX(), tp4Project.screenWidth) + dragDeltaX;
        final float showY = Math.min(popupModel.getShowLocY(), tp4Project.screenHeight) + dragDeltaY;

        // Effects that do not slide start at the resting position, so only the slid axis begins
        // off place.
        float offX = x;
        float offY = y;
        if (duration > 0) {
            switch (popupModel.getShowEffect()) {
                case SLIDE_LEFT: {
                    // The popup starts one width left of the reveal line, which is the smaller of
                    // showX and x. Example: x 150, width 200, showX 350 gives offX -50.
                    offX = showX <= x ? showX - width : x - width;
                    final ObjectAnimator animator = ObjectAnimator.ofFloat(this.animProps, "x", offX, x);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            final Float floatAnimX = (Float) animation.getAnimatedValue();
                            final float _showX = showX <= x ? showX : x;
                            final float _x = floatAnimX == null ? 0 : floatAnimX.floatValue();
                            // Keeps the clip's left edge at the reveal line relative to the
                            // popup's current x; with the example above it goes from 200 (fully
                            // hidden) down to 0 as x reaches 150.
                            animProps.setClipLeft(Math.max(Math.round(_showX - _x), 0));
                        }
                    });
                    // The first clip is applied now, because play() shows the popup before the
                    // animators start and their update listeners run.
                    animProps.setClipLeft(Math.max(Math.round((showX <= x ? showX : x) - offX), 0));
                    animators.add(animator);
                    break;
                }
                case SLIDE_RIGHT: {
                    // The reveal line is the larger of showX and the popup's right edge, and the
                    // popup starts with its left side on it. Example: x 150, width 200, showX 100
                    // gives offX 350.
                    offX = showX >= x + width ? showX : x + width;
                    final ObjectAnimator animator = ObjectAnimator.ofFloat(this.animProps, "x", offX, x);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            final Float floatAnimX = (Float) animation.getAnimatedValue();
                            final float _showX = showX >= x + width ? showX : x + width;
                            final float _x = floatAnimX == null ? 0 : floatAnimX.floatValue();
                            // The clip's right edge is the distance from the popup's left side to
                            // the reveal line, capped at width; in the example it grows from 0 to
                            // 200.
                            animProps.setClipRight(Math.min(Math.round(_showX - _x), width));
                        }
                    });
                    animProps.setClipRight(Math.min(Math.round((showX >= x + width ? showX : x + width) - offX), width));
                    animators.add(animator);
                    break;
                }
                case SLIDE_TOP: {
                    // Same as SLIDE_LEFT on the vertical axis: the popup starts one height above
                    // the smaller of showY and y.
                    offY = showY <= y ? showY - height : y - height;
                    ObjectAnimator animator = ObjectAnimator.ofFloat(this.animProps, "y", offY, y);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            final Float floatAnimY = (Float) animation.getAnimatedValue();
                            final float _showY = showY <= y ? showY : y;
                            final float _y = floatAnimY == null ? 0 : floatAnimY.floatValue();
                            // The clip's top edge is the part of the popup above the reveal line,
                            // never below 0.
                            animProps.setClipTop(Math.max(Math.round(_showY - _y), 0));
                        }
                    });
                    animProps.setClipTop(Math.max(Math.round((showY <= y ? showY : y) - offY), 0));
                    animators.add(animator);
                    break;
                }
                case SLIDE_BOTTOM: {
                    // Same as SLIDE_RIGHT vertically: the popup starts below the larger of showY
                    // and its bottom edge, and the clip's bottom edge is capped at height.
                    offY = showY >= y + height ? showY : y + height;
                    ObjectAnimator animator = ObjectAnimator.ofFloat(this.animProps, "y", offY, y);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            final Float floatAnimY = (Float) animation.getAnimatedValue();
                            final float _showY = showY >= y + height ? showY : y + height;
                            final float _y = floatAnimY == null ? 0 : floatAnimY.floatValue();
                            animProps.setClipBottom(Math.min(Math.round(_showY - _y), height));
                        }
                    });
                    animProps.setClipBottom(Math.min(Math.round((showY >= y + height ? showY : y + height) - offY), height));
                    animators.add(animator);
                    break;
                }
                case FADE: {
                    // Fades in place; offX and offY stay at the resting position.
                    animators.add(ObjectAnimator.ofFloat(this.animProps, "alpha", 0, 1));
                    break;
                }
                // The fade variants repeat the slide logic and add an alpha animator from 0 to 1
                // running alongside it.
                case SLIDE_LEFT_FADE: {
                    offX = showX <= x ? showX - width : x - width;
                    final ObjectAnimator animator = ObjectAnimator.ofFloat(this.animProps, "x", offX, x);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            final Float floatAnimX = (Float) animation.getAnimatedValue();
                            final float _showX = showX <= x ? showX : x;
                            final float _x = floatAnimX == null ? 0 : floatAnimX.floatValue();
                            animProps.setClipLeft(Math.max(Math.round(_showX - _x), 0));
                        }
                    });
                    animProps.setClipLeft(Math.max(Math.round((showX <= x ? showX : x) - offX), 0));
                    animators.add(animator);
                    animators.add(ObjectAnimator.ofFloat(this.animProps, "alpha", 0, 1));
                    break;
                }
                case SLIDE_RIGHT_FADE: {
                    offX = showX >= x + width ? showX : x + width;
                    final ObjectAnimator animator = ObjectAnimator.ofFloat(this.animProps, "x", offX, x);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            final Float floatAnimX = (Float) animation.getAnimatedValue();
                            final float _showX = showX >= x + width ? showX : x + width;
                            final float _x = floatAnimX == null ? 0 : floatAnimX.floatValue();
                            animProps.setClipRight(Math.min(Math.round(_showX - _x), width));
                        }
                    });
                    animProps.setClipRight(Math.min(Math.round((showX >= x + width ? showX : x + width) - offX), width));
                    animators.add(animator);
                    animators.add(ObjectAnimator.ofFloat(this.animProps, "alpha", 0, 1));
                    break;
                }
                case SLIDE_TOP_FADE: {
                    offY = showY <= y ? showY - height : y - height;
                    final ObjectAnimator animator = ObjectAnimator.ofFloat(this.animProps, "y", offY, y);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            final Float floatAnimY = (Float) animation.getAnimatedValue();
                            final float _showY = showY <= y ? showY : y;
                            final float _y = floatAnimY == null ? 0 : floatAnimY.floatValue();
                            animProps.setClipTop(Math.max(Math.round(_showY - _y), 0));
                        }
                    });
                    animProps.setClipTop(Math.max(Math.round((showY <= y ? showY : y) - offY), 0));
                    animators.add(animator);
                    animators.add(ObjectAnimator.ofFloat(this.animProps, "alpha", 0, 1));
                    break;
                }
                case SLIDE_BOTTOM_FADE: {
                    offY = showY >= y + height ? showY : y + height;
                    final ObjectAnimator animator = ObjectAnimator.ofFloat(this.animProps, "y", offY, y);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            final Float floatAnimY = (Float) animation.getAnimatedValue();
                            final float _showY = showY >= y + height ? showY : y + height;
                            final float _y = floatAnimY == null ? 0 : floatAnimY.floatValue();
                            animProps.setClipBottom(Math.min(Math.round(_showY - _y), height));
                        }
                    });
                    animProps.setClipBottom(Math.min(Math.round((showY >= y + height ? showY : y + height) - offY), height));
                    animators.add(animator);
                    animators.add(ObjectAnimator.ofFloat(this.animProps, "alpha", 0, 1));
                    break;
                }
            }
        }

        // Effects not matched by the switch leave the set empty, which play() treats like a zero
        // show time.
        if (!animators.isEmpty()) {
            // all animators run together, so a single listener is enough
            boolean isListenerSetuped = false;
            for (ObjectAnimator animator : animators) {
                // Same interpolator and duration for every animator, so they finish together and
                // the single listener's end callback covers all of them.
                animator.setInterpolator(ModelsHelper.INTERPOLATOR);
                animator.setDuration(duration);
                if (!isListenerSetuped) {
                    isListenerSetuped = true;
                    animator.addListener(this);
                }
            }
        }
        // Alpha is reset to 1 and the position set to the start point, which also matters when
        // play() runs again after cancelAndHide; a fade animator takes alpha back to 0 when it
        // starts.
        this.animProps.setAlpha(1);
        this.animProps.setX(offX);
        this.animProps.setY(offY);
    }

    @Override
    public void onAnimationStart(Animator animation) {
        // Fires again when reverse() restarts an ended animator, so each run begins uncancelled.
        isCancelled = false;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // The clip is reset to the full model size on every end, cancelled ones included, so the
        // popup is never left partly clipped.
        this.animProps.setClipRect(0, 0, popupModel.getWidth(), popupModel.getHeight());
        // Android calls onAnimationEnd after onAnimationCancel; the flag keeps a cancelled run
        // from hiding the popup or scheduling its timeout.
        if (!isCancelled) {
            this.isEnded = true;
            if (isReversed) {
                this.popupManager.hideImmediatelyPopupOnPage(popupController, popupInfo.parentPageId);
            } else {
                this.popupManager.scheduleTimeout(popupInfo);
            }
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        isCancelled = true;
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        // don't use
    }

    @Override
    public void reverse() {
        // Reversing towards hidden cancels any pending timeout; reversing back re-shows the popup
        // so the forward run ends visible.
        isReversed = !isReversed;
        if (isReversed) {
            this.popupManager.cancelTimeout(popupInfo);
        } else {
            this.popupManager.showImmediatelyPopupOnPage(this.popupController, this.popupInfo.parentPageId);
        }
        for (ObjectAnimator animator: animators) {
            // Each animator plays back from its current value; with no animators the loop does
            // nothing.
            animator.reverse();
        }
    }

    @Override
    public boolean isEnded() {
        // True only after an uncancelled run ends, or at once when play() built no animators;
        // cancelAndHide clears it.
        return this.isEnded;
    }

    @Override
    public boolean isStarted() {
        return this.isStarted;
    }

    @Override
    public void play() {
        // Repeated calls do nothing until cancelAndHide clears isStarted.
        if (!this.isStarted) {
            this.isStarted = true;
            // initAnimation runs first so the start position, alpha and clip are in place before
            // the popup is shown.
            initAnimation();
            this.popupController.playStartSound();
            this.popupManager.showImmediatelyPopupOnPage(this.popupController, this.popupInfo.parentPageId);
            // With no animators the show is complete at once, so the timeout is scheduled here
            // instead of in onAnimationEnd.
            if (animators.isEmpty()) {
                this.isEnded = true;
                this.popupManager.scheduleTimeout(popupInfo);
            } else {
                for (ObjectAnimator animator: animators) {
                    animator.start();
                }
            }
        }
    }

    @Override
    public boolean willPopupBeVisible() {
        // Visible unless the animation has been reversed towards hidden; play() does not change
        // this.
        return !isReversed;
    }

    @Override
    public void cancelAndHide() {
        // Cancelling fires onAnimationCancel then onAnimationEnd, which resets the clip but skips
        // hiding and timeout scheduling.
        for (ObjectAnimator animator: animators) {
            animator.cancel();
        }
        // Clearing the set makes the next play() build new animators from the current model
        // values.
        animators.clear();
        this.isEnded = false;
        this.isStarted = false;
        this.isReversed = false;
        this.popupManager.cancelTimeout(popupInfo);
    }
}
