/*
 * Base for touch controllers that turns Android motion events into press, move and release calls
 * and handles the channel side of a press. processMotionEvent follows only the first pointer and
 * uses isPressed so that a press is not repeated and a release only follows a press. It also
 * stores the press position for the no-argument onRelease and handlePressLogic. A press beeps,
 * turns the model's channel on and, for channel port 0, hands the channel code to the first
 * internal manager that takes it; a release turns the channel off and runs the matching release
 * chain.
 */
package com.weltero.tpcontrol.tp4.controller;

import android.text.TextUtils;
import android.view.MotionEvent;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.manager.NetLinxManager;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.view.SubPageListView;

public abstract class AbstractController implements Controller {

    public final Tp4Player tp4Player;
    protected final NetLinxManager netLinxManager;

    protected float pressX;
    protected float pressY;

    protected BaseModel model;
    protected SubPageListView subPageListView = null;
    private boolean isPressed;

    public AbstractController(BaseModel model, Tp4Player tp4Player) {
        this.model = model;
        this.tp4Player = tp4Player;
        this.netLinxManager = tp4Player.netLinxManager;
    }

    /**
     * handles incoming motion event
     * @param controller controller that receives press, move and release calls
     * @param model model the event is delivered for
     * @param event motion event to process
     * @return true if the controller handled the event
     */
    public static boolean processMotionEvent(AbstractController controller, BaseModel model, MotionEvent event) {
        boolean consume = false;
        int actionMasked = event.getActionMasked();
        int actionIndex = event.getActionIndex();
        // getPointerId(0) is resolved back to its index, so only actions of the first pointer pass
        // the check; a second finger going down has action index 1 and is ignored.
        int pointerIndex = event.findPointerIndex(event.getPointerId(0));
        if (pointerIndex == actionIndex) {
            float x = event.getX(pointerIndex);
            float y = event.getY(pointerIndex);
            switch (actionMasked) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Touch recognition is stopped as soon as a draggable model is touched, even
                    // when the press itself is refused below.
                    if (model.isDraggable()) {
                        controller.tp4Player.touchProcessor.stopRecognition();
                    }
                    // A second down while pressed is ignored; the stored coordinates feed
                    // onRelease() and handlePressLogic() later.
                    if (!controller.isPressed) {
                        if (controller.isTouchable(x, y)) {
                            controller.isPressed = true;
                            consume = true;
                            controller.pressX = x;
                            controller.pressY = y;
                            controller.onPress(x, y);
                        }
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                // Cancel is handled as a release so the channel off is still sent.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (controller.isPressed) {
                        controller.isPressed = false;
                        consume = true;
                        controller.onRelease(x, y);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (controller.isPressed) {
                        // Popup controllers consume every move but only pass it on when the
                        // popup's model or the touched model is draggable.
                        if (controller instanceof PopupController) {
                            consume = true;
                            if (controller.model.isDraggable() || model.isDraggable()) {
                                controller.tp4Player.touchProcessor.stopRecognition();
                                controller.onMove(x, y);
                            }
                        } else {
                            consume = true;
                            controller.onMove(x, y);
                        }
                    }
                    break;
            }
        }
        return consume;
    }

    @Override
    public void onPress(float x, float y) {
        playSound();
        handlePressLogic(x, y);
    }


    public SubPageListView getSubPageListView() {
        return subPageListView;
    }

    public void setSubPageListView(SubPageListView subPage) {
        this.subPageListView = subPage;
    }

    public void handlePressLogic(float posX, float posY) {
        handleChannel();
        handleSetupPorts();
    }

    public void handlePressFeedback() {
        /*do nothing*/
    }

    /**
     * A disabled button sends no channel on, yet onRelease still sends the channel off.
     */
    private void handleChannel() {
        if (model.hasChannel()) {
            boolean disabled = false;
            if (model instanceof ButtonModel) {
                disabled = ((ButtonModel) model).isDisabled();
            }

            if (!disabled) {
                netLinxManager.nlConnection.sendChannel(model.getChannelPortCode(), true);
            }
        }
    }

    /**
     * Only for channel port 0: the color picker is tried first, then text input, then, for
     * buttons, the clock, intercom and internal sound managers in turn, each later one only when
     * the one before returns false.
     */
    private void handleSetupPorts() {
        if (model.getChannelPort() == 0) {
            short channelCode = model.getChannelCode();
            if (tp4Player.colorPickerManager.isColorSetActor(channelCode)) {
                tp4Player.colorPickerManager.setColorFrom(model);
            } else if (tp4Player.textInputManager.isKeyInputActor(channelCode)) {
                tp4Player.textInputManager.pressKeyInputFrom(model);
            } else if (model instanceof ButtonModel) {
                if (!tp4Player.clockManager.channelPressed((ButtonModel) model)) {
                    if (!tp4Player.intercomManager.channelPressed((ButtonModel) model)) {
                        tp4Player.internalSoundManager.channelPressed((ButtonModel) model);
                    }
                }
            }
        }
    }

    @Override
    public void onRelease(float x, float y) {
        if (model.hasChannel()) {
            netLinxManager.nlConnection.sendChannel(model.getChannelPortCode(), false);
        }

        // Release mirrors the press chain but has no color picker step and no ButtonModel check.
        if (model.getChannelPort() == 0) {
            short channelCode = model.getChannelCode();
            if (tp4Player.textInputManager.isKeyInputActor(channelCode)) {
                tp4Player.textInputManager.releaseKeyInputFrom(model);
            } else {
                if (!tp4Player.clockManager.channelReleased(model)) {
                    if (!tp4Player.intercomManager.channelReleased(model)) {
                        tp4Player.internalSoundManager.channelReleased(model);
                    }
                }
            }
        }
    }

    protected void playSound() {
        if (isDoubleBeep()) {
            tp4Player.mPlayer.beepDouble(false);
        } else {
            tp4Player.mPlayer.beepSingle(false);
        }
    }

    public void playStartSound() {
        String sound = model.getCurrentState().getSound();
        if (!TextUtils.isEmpty(sound)) {
            tp4Player.mPlayer.beepUser(sound, false);
        }
    }

    /**
     * Default rule: double beep for a model that is neither draggable nor has a channel;
     * AbstractButtonController replaces this rule.
     */
    protected boolean isDoubleBeep() {
        return !model.isDraggable() && !model.hasChannel();
    }

    /**
     * Releases at the stored press position only when pressed, clearing isPressed after the call.
     */
    public void onRelease() {
        if (isPressed) {
            onRelease(pressX, pressY);
            isPressed = false;
        }
    }

    public void handlePressLogic() {
        handlePressLogic(pressX, pressY);
    }

    public BaseModel getModel() {
        return model;
    }
}
