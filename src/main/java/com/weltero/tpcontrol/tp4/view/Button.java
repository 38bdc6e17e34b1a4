/*
 * A touch-panel button view that mirrors a ButtonModel: model callbacks update its visibility,
 * enabled state, position, size and redraw, and drawing goes through the player's shared
 * StateRenderer. Touches restart the inactivity timer and are then passed to the button's own
 * controller or, for draggable buttons inside a popup, to the popup's controller. onPowerUp
 * applies the model through init and then registers the model with the listener and player
 * managers. onShutDown undoes those registrations. Inside sub-page popups, movable elements ask
 * the enclosing SubPageListView to block its touch handling while they are pressed.
 */
package com.weltero.tpcontrol.tp4.view;

import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.controller.AbstractButtonController;
import com.weltero.tpcontrol.tp4.controller.AbstractController;
import com.weltero.tpcontrol.tp4.controller.GeneralButtonController;
import com.weltero.tpcontrol.tp4.controller.MultistateButtonController;
import com.weltero.tpcontrol.tp4.controller.SubPageViewController;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.listeners.ButtonModelListener;
import com.weltero.tpcontrol.tp4.render.StateRenderer;
import com.weltero.tpcontrol.tp4.resource.DynamicBitmapManager;

import org.jetbrains.annotations.NotNull;

public class Button extends BaseView implements ButtonModelListener {

    public final AbstractButtonController buttonController;
    public final ButtonModel buttonModel;
    /**
     * The Page or Popup that holds this button; whether it is a Popup decides how touches are
     * routed.
     */
    public final AbstractPage parentPage;
    /**
     * These player-wide services come from the page controller's player, so the page must have a
     * controller and player when the button is built.
     */
    protected final Tp4Player tp4Player;
    protected final DynamicBitmapManager dynamicBitmapManager;
    protected final StateRenderer stateRenderer;
    /**
     * True while this button has asked the enclosing SubPageListView to disable touch, so that a
     * later release sends the matching re-enable only once.
     */
    private boolean subPageListViewDisabled;

    public Button(AbstractPage page, AbstractButtonController controller) {
        super(page.getContext(), controller);
        buttonController = controller;
        buttonModel = buttonController.getButtonModel();
        parentPage = page;
        tp4Player = page.controller.tp4Player;
        dynamicBitmapManager = tp4Player.dynamicBitmapManager;
        stateRenderer = tp4Player.stateRenderer;
        // Clickable so the view receives the full touch stream in onTouchEvent.
        setClickable(true);
    }

    @Override
    public void onViewChange() {
        // Rejects calls from any thread other than the main looper's, because invalidate may only
        // be called on the UI thread.
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            throw new IllegalArgumentException("Wrong thread");
        }
        invalidate();
    }

    @Override public void onStateChange(BaseModel sender) {
        // The state sound plays before the redraw is requested.
        buttonController.playStateSound();
        invalidate();
    }

    /**
     * Pushes the model's hidden, disabled, position and size values into the view; onPowerUp calls
     * this before it attaches any listener.
     */
    public void init() {
        onVisibilityStateChange();
        setEnabled(!buttonModel.isDisabled());
        onPositionChange();
        onSizeChange();
    }

    @Override
    public void onVisibilityStateChange() {
        // GONE rather than INVISIBLE, so a hidden button is also left out of layout.
        setVisibility(buttonModel.isHidden() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onEnableStateChange() {
        setEnabled(!buttonModel.isDisabled());
        // General button controllers redraw through their channel logic: disabling turns the
        // button off and enabling re-reads the channel. All other controllers just redraw.
        if (buttonController instanceof GeneralButtonController) {
            GeneralButtonController controller = (GeneralButtonController) buttonController;
            if (buttonModel.isDisabled()) {
                controller.turnOff();
            } else {
                controller.onChannelChange();
            }
        } else {
            onViewChange();
        }
    }

    @Override
    public void onPositionChange() {
        assertIsInMainThread();
        //Do not use layout params
        setX(buttonModel.getX());
        setY(buttonModel.getY());
    }

    @Override
    public void onSizeChange() {
        // A size change needs both a new measure pass and a redraw.
        requestLayout();
        invalidate();
    }

    @Override
    protected void dispatchDraw(@NotNull Canvas canvas) {
        // The state image and marker are drawn before the children, so child views appear on top
        // of them.
        stateRenderer.begin(buttonModel)
                .renderState(buttonModel, buttonModel.getCurrentState())
                .renderMarker(buttonModel)
                .end(canvas);
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(@NotNull MotionEvent event) {
        final boolean isInsidePopup = parentPage instanceof Popup;
        // A draggable button in a popup gives its events to the popup controller, so the gesture
        // acts on the popup rather than on the button.
        final AbstractController controller = (buttonModel.isDraggable() && parentPage instanceof Popup) ?
                ((Popup) parentPage).controller :
                buttonController;
        tp4Player.restartInactivityTimer();

        // Coordination with the SubPageListView is needed only when the holder is a popup used as
        // a sub-page.
        if (isInsidePopup && parentPage.model.isSubPage()) {
            if (buttonModel.isMovebleElement()) {
                final int action = event.getActionMasked();
                final int actionIndex = event.getActionIndex();
                final int firstPointerIndex = event.findPointerIndex(event.getPointerId(0));
                // Only down, up or cancel actions that concern the pointer at index 0 are acted
                // on.
                if (firstPointerIndex == actionIndex) {
                    // 1 asks for the list's touch to be disabled on down, and 2 re-enables it on
                    // up or cancel. Moves leave 0, so nothing is sent.
                    int request = 0;
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_POINTER_DOWN:
                            request = 1;
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            request = 2;
                            break;
                    }
                    if (request != 0) { disableSubPageListView(request == 1); }
                }
            } else {
                // Non-movable elements hand the controller the SubPageListView four levels up the
                // view hierarchy from the holding page.
                controller.setSubPageListView((SubPageListView) parentPage.getParent().getParent().getParent().getParent());
            }
        }

        return AbstractController.processMotionEvent(controller, buttonModel, event);
    }

    /**
     * init runs first so the view matches the model before any listener can fire.
     */
    @Override public final void onPowerUp() {
        init();
        buttonModel.addButtonListener(this);
        tp4Player.clockManager.attach(buttonModel);
        tp4Player.intercomManager.attach(buttonModel);
        tp4Player.internalSoundManager.attach(buttonModel);
        tp4Player.sipStatusManager.attach(buttonModel);
        dynamicBitmapManager.register(buttonModel);

        // Force Layout
        requestLayout();

        // General controllers power up their channel. Sub-page views are wired both ways: the
        // model gets the controller as its listener, and the controller gets this view.
        if (buttonController instanceof GeneralButtonController) {
            ((GeneralButtonController) buttonController).powerUpForChannel();
        } else if (this instanceof SubPageView) {
            buttonModel.setSubPageViewListener(((SubPageViewController) buttonController));
            ((SubPageViewController) buttonController).addSubPageViewListener((SubPageView) this);
        }
    }

    @Override public final void onShutDown() {
        // Releases any touch block this button still holds on the sub-page list before the
        // controller is released.
        disableSubPageListView(false);
        buttonController.onRelease();

        buttonModel.removeButtonListener(this);
        tp4Player.clockManager.detach(buttonModel);
        tp4Player.intercomManager.detach(buttonModel);
        tp4Player.internalSoundManager.detach(buttonModel);
        tp4Player.sipStatusManager.detach(buttonModel);
        dynamicBitmapManager.unregister(buttonModel);

        // Force Layout
        requestLayout();

        // Clean up controllers
        if (buttonController instanceof MultistateButtonController) {
            ((MultistateButtonController) buttonController).shutDown();
        } else if (this instanceof SubPageView) {
            // Reverses the sub-page wiring from onPowerUp and cancels any reorder in progress.
            SubPageViewController controller = (SubPageViewController) buttonController;
            controller.delSubPageViewListener(((SubPageView) this));
            ((SubPageView) this).cancelReorder();
            buttonModel.setSubPageViewListener(null);
        }

        invalidate();
    }

    /**
     * Example: true sets the flag and sends true. False while the flag is set clears it and sends
     * false. False while the flag is clear sends nothing.
     */
    private void disableSubPageListView(boolean disabled) {
        boolean requestParent = disabled;
        if (disabled) {
            subPageListViewDisabled = true;
        } else if (subPageListViewDisabled) {
            subPageListViewDisabled = false;
            requestParent = true;
        }
        if (requestParent) {
            ViewParent parent = getParent();
            // Uses the actual view parent, not parentPage. If that parent is not a sub-page Popup,
            // the flag is cleared so no release is pending.
            if (parent instanceof Popup && ((Popup) parent).model.isSubPage()) {
                //noinspection ConstantConditions
                ((SubPageListView) parent.getParent().getParent().getParent().getParent()).disableTouch(this, subPageListViewDisabled);
            } else {
                subPageListViewDisabled = false;
            }
        }
    }
}
