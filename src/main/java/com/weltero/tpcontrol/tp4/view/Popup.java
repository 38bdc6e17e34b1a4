/*
 * A popup container that adds its buttons directly to itself, while the parent Page decides which
 * layer holds it. Position, alpha and clip follow the AnimProps in the popup's PopupInfo, which it
 * listens to only while alive. Touches cancel or schedule the popup's auto-hide timeout. powerUp
 * and shutDown send "@PPN-" and "@PPF-" traces with the popup and parent page names when the model
 * is a popup.
 */
package com.weltero.tpcontrol.tp4.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.weltero.tpcontrol.tp4.animation.AnimProps;
import com.weltero.tpcontrol.tp4.controller.PageController;
import com.weltero.tpcontrol.tp4.controller.PopupController;
import com.weltero.tpcontrol.tp4.manager.PopupManager;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.listeners.PopupAnimationListener;
import com.weltero.tpcontrol.tp4.model.listeners.PopupModelListener;

import org.jetbrains.annotations.NotNull;

/**
 * Container for buttons.
 */
public final class Popup extends AbstractPage implements PopupModelListener, PopupAnimationListener {

    private final Page parentPage;
    private final PopupManager popupManager;
    private final PopupManager.PopupInfo popupInfo;
    private final PopupController popupController;

    public Popup(Context context, PageController controller, Page parentPage) {
        super(context, controller);

        this.parentPage = parentPage;
        this.popupController = (PopupController) controller;
        this.popupManager = controller.tp4Player.popupManager;

        // With no parent page, id 0 is used for the popup info lookup.
        final int pageId = (null == parentPage) ? 0 : parentPage.model.getId();
        this.popupInfo = this.popupManager.getPopupInfo(controller, pageId);
        if (!initComponents()) {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        setContentDescription(controller.model.getName() + " Group: " + controller.model.getGroup());
    }

    @Override
    public void onModalityChange() {
        if (this.getVisibility() == View.VISIBLE) {
            this.parentPage.onPopupShow(this.popupController);
        }
    }

    @Override
    protected void addControl(ButtonModel buttonModel, Button button) {
        addView(button);
        if (button instanceof SubPageView) {
            // A SubPageView's list view is added as a sibling right after it.
            addView(((SubPageView) button).getSubPageListView());
        }
    }

    @Override
    public boolean dispatchTouchEvent(@NotNull MotionEvent event) {
        boolean result = true;

        if (super.dispatchTouchEvent(event)) {
            // A single-pointer up, or any cancel, restarts the auto-hide timeout. Any other
            // handled event cancels it, so the popup does not close during an interaction.
            // Unhandled events return false and leave the timeout alone.
            if (event.getPointerCount() == 1 && event.getAction() == MotionEvent.ACTION_UP ||
                    event.getAction() == MotionEvent.ACTION_CANCEL) {
                this.popupManager.scheduleTimeout(this.popupInfo);
            } else {
                this.popupManager.cancelTimeout(this.popupInfo);
            }
        } else {
            result = false;
        }

        return result;
    }

    public boolean isModal() {
        return this.model.isModal();
    }

    public boolean isSystemOrModal() {
        return this.model.isSystemOrModal();
    }

    @Override
    public void powerUp() {
        if (!this.isAlive) {
            super.powerUp();

            this.model.addPopupListener(this);
            this.popupInfo.animProps.addPopupAnimationListener(this);

            // Applies the current animation values once, since the listener only reports later
            // changes.
            onAnimationChange(this.popupInfo.animProps);
            onClipRectChanged(this.popupInfo.animProps);

            // Gives the controller the same PopupInfo, so both use one timeout and one set of
            // animation state.
            this.popupController.setPopupInfo(this.popupInfo);
            this.tp4Player.sipStatusManager.updateSipSettings();
            if (this.model.isPopup()) {
                this.tp4Player.pagingManager.sendPageTrace("@PPN-" + this.model.getName() + ";" + this.parentPage.model.getName());
            }
        }
    }

    @Override
    public void onAnimationChange(AnimProps animProps) {
        setX(animProps.getX());
        setY(animProps.getY());
        // The animation alpha is scaled by the state's opacity, for example 0.5 × 0.8 = 0.4.
        setAlpha(animProps.getAlpha() * model.getCurrentState().getOpacity());
    }

    @Override
    public void onClipRectChanged(AnimProps animProps) {
        // Copies the animated clip into the inherited clipRect and redraws only that region.
        animProps.getClipRect(clipRect);
        invalidate(clipRect);
    }

    @Override
    public void shutDown() {
        if (this.isAlive) {
            super.shutDown();

            this.model.removePopupListener(this);
            this.popupInfo.animProps.removePopupAnimationListener(this);
            if (this.model.isPopup()) {
                this.tp4Player.pagingManager.sendPageTrace("@PPF-" + this.model.getName() + ";" + this.parentPage.model.getName());
            }
        }
    }

}
