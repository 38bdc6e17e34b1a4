/*
 * Plays a popup's hide effect by animating the shared AnimProps (alpha, x or y, and one clip
 * edge), then asks the PopupManager to remove the popup from its parent page. play() builds the
 * animators from the model's hide time and hide effect. If none result, it hides the popup at
 * once; otherwise it starts them and leaves the rest to the end callback. reverse() toggles
 * direction: it shows the popup again so the timeout is scheduled when the reversed run ends, or
 * cancels the timeout when turned back toward hiding. The start, end and cancel callbacks share
 * the cancelled, ended and reversed flags, so an end that follows a cancel only resets clipping.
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

public final class HidePopupAnimation implements PopupAnimation, Animator.AnimatorListener {
    private final PopupManager                 popupManager;
    /**
     * Holds one or two animators: the slide animator for the effect's axis and, for fade effects,
     * an alpha animator. It stays empty when the hide time is not positive or the effect matches
     * no case.
     */
    private final HashSet<ObjectAnimator>      animators   = new HashSet<>();
    private final PageController               popupController;
    private final PageModel                    popupModel;
    private final AnimProps                    animProps;
    private final PopupManager.PopupInfo       popupInfo;
    /**
     * Set by onAnimationCancel and cleared by onAnimationStart, so an end callback that follows a
     * cancel neither marks the animation ended nor hides the popup.
     */
    private       boolean                      isCancelled;
    private       boolean                      isEnded;
    /**
     * True while the run is heading back to the visible state; reverse() toggles it, and
     * onAnimationEnd reads it to choose between scheduling the timeout and hiding.
     */
    private       boolean                      isReversed;
    /**
     * Guards play() so the animators are built and started at most once; cancelAndHide() also sets
     * it, so a later play() does nothing.
     */
    private       boolean                      isStarted;

    public HidePopupAnimation(final PopupManager.PopupInfo popupInfo, final PopupManager popupManager) {
        this.popupManager = popupManager;
        this.popupController = popupInfo.controller;
        this.popupModel = this.popupController.model;
        this.animProps = popupInfo.animProps;
        this.popupInfo = popupInfo;
    }

    /**
     * Builds the animators for the model's hide effect. Slide effects also clip the popup
     * at the edge it slides out through.
     */
    private void initAnimation() {
        final Tp4Project tp4Project = this.popupController.tp4Player.tp4Project;
        final int duration = this.popupModel.getHideTime();
        final int width = this.popupModel.getWidth();
        final int height = this.popupModel.getHeight();
        final float modelX = this.popupModel.getX();
        final float modelY = this.popupModel.getY();
        final float dragPosX = this.animProps.dragPosition.x;
        final float dragPosY = this.animProps.dragPosition.y;
        // dX and dY move the model coordinates to where the popup was dragged, so x and y equal
        // the drag position and the hide location keeps its offset from the model position.
        // Example: model x 100, drag x 150 and hide location 20 give dX 50, x 150 and hideLocX 70.
        final float dX = dragPosX - modelX;
        final float dY = dragPosY - modelY;
        final float x = modelX + dX;
        final float y = modelY + dY;
        // The hide location is capped at the screen size before the drag offset is added, so a
        // value past the right or bottom edge counts as that edge.
        final float hideLocX = Math.min(this.popupModel.getHideLocX(), tp4Project.screenWidth) + dX;
        final float hideLocY = Math.min(this.popupModel.getHideLocY(), tp4Project.screenHeight) + dY;

        // A hide time of zero or less builds no animators, which makes play() hide the popup
        // immediately.
        if (duration > 0) {
            ObjectAnimator animator = null;

            switch (this.popupModel.getHideEffect()) {
                case FADE:
                    this.animators.add(ObjectAnimator.ofFloat(this.animProps, "alpha", 1, 0));
                    break;
                case SLIDE_LEFT:
                    // Slides to whichever is further left: hideLocX minus the width when the hide
                    // location is at or left of x, otherwise one width left of x. Either way the
                    // popup ends wholly left of the clip boundary.
                    animator = ObjectAnimator.ofFloat(this.animProps, "x", x, hideLocX <= x ? hideLocX - width : x - width);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(final ValueAnimator animation) {
                            final Float floatAnimX = (Float) animation.getAnimatedValue();
                            final float left = hideLocX <= x ? hideLocX : x;
                            final float animOffset = floatAnimX == null ? 0 : floatAnimX.floatValue();

                            // Clips everything left of the boundary min(hideLocX, x), measured
                            // from the popup's current x. Example: x 300, width 200, hideLocX 100
                            // run x from 300 to -100. clipLeft is 0 at the start, 100 when x
                            // passes 0 and 200, the full width, at the end.
                            HidePopupAnimation.this.animProps.setClipLeft(Math.max(Math.round(left - animOffset), 0));
                        }
                    });

                    // Sets the clip before the first frame; the boundary never exceeds x, so this
                    // is always 0.
                    this.animProps.setClipLeft(Math.max(Math.round((hideLocX <= x ? hideLocX : x) - x), 0));
                    this.animators.add(animator);
                    break;
                case SLIDE_RIGHT:
                    // Slides right to max(hideLocX, x + width), so the popup's left edge finishes
                    // at or past the right clip boundary.
                    animator = ObjectAnimator.ofFloat(this.animProps, "x", x, hideLocX >= width + x ? hideLocX : width + x);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(final ValueAnimator animation) {
                            final Float floatAnimX = (Float) animation.getAnimatedValue();
                            final float right = hideLocX >= x + width ? hideLocX : x + width;
                            final float animOffset = floatAnimX == null ? 0 : floatAnimX.floatValue();

                            // Keeps only the part of the popup left of the boundary max(hideLocX,
                            // x + width), capped at the full width. Example: x 100, width 200,
                            // hideLocX 400 give a clipRight of 200 at the start, 150 at x 250 and
                            // 0 at the end x 400.
                            HidePopupAnimation.this.animProps.setClipRight(Math.min(Math.round(right - animOffset), width));
                        }
                    });

                    // The boundary is at least x + width, so the starting clip is always the full
                    // width.
                    this.animProps.setClipRight(Math.min(Math.round((hideLocX >= width + x ? hideLocX : x + width) - x), width));
                    this.animators.add(animator);
                    break;
                case SLIDE_TOP:
                    // Vertical counterpart of SLIDE_LEFT: the popup moves up past min(hideLocY, y)
                    // while setClipTop hides the part above it, from 0 at the start to the full
                    // height at the end.
                    animator = ObjectAnimator.ofFloat(this.animProps, "y", y, hideLocY <= y ? hideLocY - height : y - height);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(final ValueAnimator animation) {
                            final Float floatAnimY = (Float) animation.getAnimatedValue();
                            final float top = hideLocY <= y ? hideLocY : y;
                            final float animOffset = floatAnimY == null ? 0 : floatAnimY.floatValue();

                            HidePopupAnimation.this.animProps.setClipTop(Math.max(Math.round(top - animOffset), 0));
                        }
                    });

                    this.animProps.setClipTop(Math.max(Math.round((hideLocY <= y ? hideLocY : y) - y), 0));
                    this.animators.add(animator);
                    break;
                case SLIDE_BOTTOM:
                    // Vertical counterpart of SLIDE_RIGHT: the popup moves down to max(hideLocY, y
                    // + height) while setClipBottom shrinks from the full height to 0.
                    animator = ObjectAnimator.ofFloat(this.animProps, "y", y, hideLocY >= height + y ? hideLocY : height + y);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(final ValueAnimator animation) {
                            final Float floatAnimY = (Float) animation.getAnimatedValue();
                            final float animY = floatAnimY == null ? 0 : floatAnimY.floatValue();
                            final float animOffset = hideLocY >= y + height ? hideLocY : y + height;

                            HidePopupAnimation.this.animProps.setClipBottom(Math.min(Math.round(animOffset - animY), height));
                        }
                    });

                    this.animProps.setClipBottom(Math.min(Math.round((hideLocY >= height + y ? hideLocY : y + height) - y), height));

                    this.animators.add(animator);
                    break;
                // Same slide and clipping as SLIDE_LEFT, with an alpha animator from 1 to 0 added
                // alongside; the other slide-fade cases pair up with their slide case the same
                // way.
                case SLIDE_LEFT_FADE:
                    animator = ObjectAnimator.ofFloat(this.animProps, "x", x, hideLocX <= x ? hideLocX - width : x - width);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(final ValueAnimator animation) {
                            final Float floatAnimX = (Float) animation.getAnimatedValue();
                            final float animX = floatAnimX == null ? 0 : floatAnimX.floatValue();
                            final float animOffset = hideLocX <= x ? hideLocX : x;

                            HidePopupAnimation.this.animProps.setClipLeft(Math.max(Math.round(animOffset - animX), 0));
                        }
                    });

                    this.animProps.setClipLeft(Math.max(Math.round((hideLocX <= x ? hideLocX : x) - x), 0));
                    this.animators.add(animator);
                    this.animators.add(ObjectAnimator.ofFloat(this.animProps, "alpha", 1, 0));
                    break;
                case SLIDE_RIGHT_FADE:
                    animator = ObjectAnimator.ofFloat(this.animProps, "x", x, hideLocX >= width + x ? hideLocX : width + x);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(final ValueAnimator animation) {
                            final Float floatAnimX = (Float) animation.getAnimatedValue();
                            final float right = hideLocX >= x + width ? hideLocX : x + width;
                            final float animOffset = floatAnimX == null ? 0 : floatAnimX.floatValue();

                            HidePopupAnimation.this.animProps.setClipRight(Math.min(Math.round(right - animOffset), width));
                        }
                    });

                    this.animProps.setClipRight(Math.min(Math.round((hideLocX >= width + x ? hideLocX : x + width) - x), width));
                    this.animators.add(animator);
                    this.animators.add(ObjectAnimator.ofFloat(this.animProps, "alpha", 1, 0));
                    break;
                case SLIDE_TOP_FADE:
                    animator = ObjectAnimator.ofFloat(this.animProps, "y", y, hideLocY <= y ? hideLocY - height : y - height);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(final ValueAnimator animation) {
                            final Float floatAnimY = (Float) animation.getAnimatedValue();
                            final float top = hideLocY <= y ? hideLocY : y;
                            final float animOffset = floatAnimY == null ? 0 : floatAnimY.floatValue();

                            HidePopupAnimation.this.animProps.setClipTop(Math.max(Math.round(top - animOffset), 0));
                        }
                    });

                    this.animProps.setClipTop(Math.max(Math.round((hideLocY <= y ? hideLocY : y) - y), 0));
                    this.animators.add(animator);
                    this.animators.add(ObjectAnimator.ofFloat(this.animProps, "alpha", 1, 0));
                    break;
                case SLIDE_BOTTOM_FADE:
                    animator = ObjectAnimator.ofFloat(this.animProps, "y", y, hideLocY >= height + y ? hideLocY : height + y);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(final ValueAnimator animation) {
                            final Float floatAnimY = (Float) animation.getAnimatedValue();
                            final float animOffset = hideLocY >= y + height ? hideLocY : y + height;
                            final float animY = floatAnimY == null ? 0 : floatAnimY.floatValue();

                            HidePopupAnimation.this.animProps.setClipBottom(Math.min(Math.round(animOffset - animY), height));
                        }
                    });

                    this.animProps.setClipBottom(Math.min(Math.round((hideLocY >= height + y ? hideLocY : y + height) - y), height));
                    this.animators.add(animator);
                    this.animators.add(ObjectAnimator.ofFloat(this.animProps, "alpha", 1, 0));
                    break;
            }

            // Every animator gets the same interpolator and duration, so they finish together. The
            // listener goes only on the first one the set yields, giving one start, end and cancel
            // callback per run.
            if (!this.animators.isEmpty()) {
                boolean isListenerSetup = false;

                for (final ObjectAnimator anim: this.animators) {
                    anim.setInterpolator(ModelsHelper.INTERPOLATOR);
                    anim.setDuration(duration);

                    if (!isListenerSetup) {
                        isListenerSetup = true;
                        anim.addListener(this);
                    }
                }
            }
        }

        // These start values are written whether or not animators were built, so the popup begins
        // fully opaque at the drag position.
        this.animProps.setAlpha(1);
        this.animProps.setX(x);
        this.animProps.setY(y);
    }

    /**
     * Clears a previous cancel so that a later run of the animators can still complete and hide or
     * reschedule.
     */
    @Override
    public void onAnimationStart(final Animator animation) {
        this.isCancelled = false;
    }

    /**
     * Always restores the full clip rectangle. Unless cancelled, it then marks the animation ended
     * and either schedules the popup's timeout, when the run was reversed back to visible, or
     * removes the popup from its parent page.
     */
    @Override
    public void onAnimationEnd(final Animator animation) {
        this.animProps.setClipRect(0, 0, this.popupModel.getWidth(), this.popupModel.getHeight());

        if (!this.isCancelled) {
            this.isEnded = true;

            if (this.isReversed) {
                this.popupManager.scheduleTimeout(this.popupInfo);
            } else {
                this.popupManager.hideImmediatelyPopupOnPage(this.popupController, this.popupInfo.parentPageId);
            }
        }
    }

    @Override
    public void onAnimationCancel(final Animator animation) {
        this.isCancelled = true;
    }

    @Override
    public void onAnimationRepeat(final Animator animation) {}

    /**
     * Each call flips the direction. Turning back toward visible shows the popup at once so it
     * stays on its page; turning toward hidden again cancels the timeout. Every animator is then
     * reversed from its current position.
     */
    @Override
    public void reverse() {
        this.isReversed = !this.isReversed;

        if (this.isReversed) {
            this.popupManager.showImmediatelyPopupOnPage(this.popupController, this.popupInfo.parentPageId);
        } else {
            this.popupManager.cancelTimeout(this.popupInfo);
        }

        for (final ObjectAnimator animator: this.animators) {
            animator.reverse();
        }
    }

    @Override
    public boolean isEnded() {
        return this.isEnded;
    }

    @Override
    public boolean isStarted() {
        return this.isStarted;
    }

    /**
     * Acts only on the first call. With no animators, it sets isEnded and hides the popup right
     * away; otherwise all animators start together and onAnimationEnd finishes the work.
     */
    @Override
    public void play() {
        if (!this.isStarted) {
            this.isStarted = true;

            initAnimation();

            if (this.animators.isEmpty()) {
                this.isEnded = true;
                this.popupManager.hideImmediatelyPopupOnPage(this.popupController, this.popupInfo.parentPageId);
            } else {
                for (final ObjectAnimator animator: this.animators) {
                    animator.start();
                }
            }
        }
    }

    /**
     * The popup stays visible only if reverse() has been called an odd number of times.
     */
    @Override
    public boolean willPopupBeVisible() {
        return this.isReversed;
    }

    /**
     * If an animator is running, cancel() calls onAnimationCancel before onAnimationEnd, so the
     * end callback only resets clipping and does not hide the popup. The flags are then set so
     * play() does nothing and willPopupBeVisible() returns false, and any pending timeout is
     * cancelled.
     */
    @Override
    public void cancelAndHide() {
        for (final ObjectAnimator animator: this.animators) {
            animator.cancel();
        }

        this.isEnded = true;
        this.isReversed = false;
        this.isStarted = true;

        this.popupManager.cancelTimeout(this.popupInfo);
    }
}
