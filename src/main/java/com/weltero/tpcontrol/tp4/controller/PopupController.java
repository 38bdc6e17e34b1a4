/*
 * Handles touches on a popup page. While the popup animation is not running, a press records the
 * start point, moves shift the popup by the offset from that point, and release stores the drag
 * position with the popup manager. When the popup holds a subpage list view, the press is delayed
 * by 150 ms and skipped if the list is scrolling by then, so a flick does not fire button actions.
 * A release arriving before that delay runs the press at once. Touches are limited to the
 * animation clip rect whenever popupInfo is set.
 */
package com.weltero.tpcontrol.tp4.controller;

import android.graphics.PointF;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.animation.PopupAnimation;
import com.weltero.tpcontrol.tp4.manager.PopupManager;
import com.weltero.tpcontrol.tp4.model.controls.PageModel;
import com.weltero.tpcontrol.tp4.view.SubPageListView;
import com.weltero.tpcontrol.utils.Logger;

/**
 * A special controller for (optionally draggable) popup pages
 */
public final class PopupController extends PageController {

    public PopupController(final PageModel pageModel, final Tp4Player tp4Player) {
        super(pageModel, tp4Player);
        this.popupManager = tp4Player.popupManager;
    }

    public void setPopupInfo(final PopupManager.PopupInfo popupInfo) {
        if (popupInfo == null) {
            Logger.d("Popupinfo is purged");
        } else {
            Logger.d("Popupinfo is set %s %s", popupInfo.controller.model.getName(),
                    popupInfo.parentPageId);
        }
        this.popupInfo = popupInfo;
    }

    @Override
    public boolean isTouchable(float x, float y) {
        // Without popupInfo, every point is accepted, as on a plain page.
        return popupInfo == null || popupInfo.animProps.isInClipRect(x, y);
    }

    @Override
    public void onMove(final float x, final float y) {
        if (popupInfo != null) {
            final PopupAnimation popupAnimation = popupInfo.animation;
            // Dragging is blocked while the animation has started but not yet ended. The total
            // offset from the press point is passed, not the step since the last move.
            if (!popupAnimation.isStarted() || popupAnimation.isEnded()) {
                final float newX = x - startDragPoint.x;
                final float newY = y - startDragPoint.y;
                popupInfo.animProps.move(newX, newY);
            }
        }
    }

    @Override
    public void onPress(final float x, final float y) {
        if (getSubPageListView() != null) {
            if (popupInfo != null && (!popupInfo.animation.isStarted() || popupInfo.animation.isEnded())) {
                startDragPoint.set(x, y);
            }
            // If the popup contains a subpage list view,
            // we delay the press because we don't know if we're
            // getting a click or a flick.
            pressPerformed = false;
            // Both flags are reset for this press; the delayed Runnable sets pressPerformed and
            // decides processActions when it runs.
            processActions = false;
            pressAction = new Runnable() {
                public void run() {
                    pressPerformed = true;
                    final SubPageListView subPageListView = getSubPageListView();
                    // If the list is scrolling at that moment, processActions stays false and the
                    // base press is skipped.
                    final boolean scrolling = subPageListView != null && subPageListView.isScrolling();
                    processActions = !scrolling;
                    if (processActions) {
                        PopupController.super.onPress(x, y);
                    }
                }
            };
            tp4Player.uiHandler.postDelayed(pressAction, 150);
        } else {
            if (popupInfo != null) {
                final PopupAnimation popupAnimation = popupInfo.animation;
                if (!popupAnimation.isStarted() || popupAnimation.isEnded()) {
                    startDragPoint.x = x;
                    startDragPoint.y = y;
                }
            }
            super.onPress(x, y);
        }
    }

    @Override
    public void onRelease(final float x, final float y) {
        if (getSubPageListView() != null) {
            // A release inside the 150 ms window cancels the pending post and runs the press
            // immediately, so a quick tap still acts, with the scrolling check made at release
            // time.
            if (!pressPerformed) {
                tp4Player.uiHandler.removeCallbacks(pressAction);
                pressAction.run();
            }
            // The release is forwarded only when the press was, so base press and release stay
            // paired. This branch does not save a drag position.
            if (processActions) {
                super.onRelease(x, y);
            }
        } else {
            if (popupInfo != null) {
                final PopupAnimation popupAnimation = popupInfo.animation;
                if (!popupAnimation.isStarted() || popupAnimation.isEnded()) {
                    // The position is saved only when no animation is in progress, matching the
                    // condition under which moves were applied.
                    popupManager.saveDragPosition(popupInfo);
                }
            }
            super.onRelease(x, y);
        }
    }

    private boolean processActions;
    private boolean pressPerformed;
    private Runnable pressAction;
    private PopupManager.PopupInfo popupInfo;
    private final PopupManager popupManager;
    private final PointF startDragPoint = new PointF();
}
