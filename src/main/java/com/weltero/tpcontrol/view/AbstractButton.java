/*
 * Turns touches on a page button into visual feedback, level changes, page flips and network
 * channel pulses, and runs timed changes of its state image. onTouchEventContinue picks one of
 * three paths. A press confirmed by password sends a channel on/off pair and flips the page. A
 * touch already claimed by this button (touchDown) either drags its popup or drives feedback,
 * level and page flip. Any other touch goes to the element lying beneath, which handleActiveTouch
 * chooses. State animations are AnimateTask runnables that post themselves again on the app
 * handler, with an iterator choosing each next state index and delay.
 */
package com.weltero.tpcontrol.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.event.KeyboardDispatcher;
import com.weltero.tpcontrol.event.Port0Manager;
import com.weltero.tpcontrol.level.LevelManager;
import com.weltero.tpcontrol.net.NetLinxNetworkManager;
import com.weltero.tpcontrol.utils.StringUtils;
import com.weltero.tpcontrol.xml.page.Button;
import com.weltero.tpcontrol.xml.page.Feedback;
import com.weltero.tpcontrol.xml.page.LevelControlType;
import com.weltero.tpcontrol.xml.page.State;
import com.weltero.tpcontrol.xml.page.TouchStyle;
import com.weltero.tpcontrol.xml.page.XMLElement;

public abstract class AbstractButton extends AbstractComponent {

    /**
     * State indices start at 1; STATE_OFF is the first state and is the value AutoRepeatIterator
     * wraps back to.
     */
    public static final int STATE_OFF = 1;
    public static final int STATE_ON = 2;

    /**
     * Element that accepted the ACTION_DOWN passed through this button; later events of the same
     * gesture go to it until UP or CANCEL.
     */
    private AbstractElement belowView = null;
    /**
     * True when the target is the page itself, whose coordinates need no child offset subtracted.
     */
    private boolean belowViewIsParent = false;
    /**
     * Cache for isDragable: 0 not yet decided, 1 draggable, 2 not draggable.
     */
    private int isDragable = 0;

    protected int eventAction;

    public AbstractButton(Context context, Button buttonEx) {
        super(context, buttonEx);
    }

    // Handling how drag & drop moves the box around the display
    protected void handleMoving(TouchEvent event) {
        // Converts button-local coordinates to page coordinates, e.g. a button at x 100 touched at
        // x 15 reports 115.
        float x = button.getX() + event.getX();
        float y = button.getY() + event.getY();
        PageLayout view = (PageLayout) getParent();
        view.onTouchEventFromDragableButton(new TouchEvent(event, x, y));
    }

    protected void handleChangeLevel(TouchEvent event) {

        // Without both a level port and a level code there is no level to drive.
        if (button.getLevelPort() == null || button.getLevelCode() == null) {
            return;
        }

        // ABSOLUTE animates toward the configured value. RELATIVE animates toward the low end of
        // the range when the value is negative and the high end otherwise, and stops on release,
        // so the level moves only while held. Example: value -1 on range 0..255 runs toward 0.
        if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
            if (LevelControlType.ABSOLUTE == button
                    .getLevelControlType()) {
                LevelManager.getInstance().startAnimation(this,
                        button.getLevelControlValue(),
                        false);
            } else if (LevelControlType.RELATIVE == button
                    .getLevelControlType()) {
                LevelManager.getInstance().startAnimation(this,
                        button.getLevelControlValue() < 0 ? button.getRangeLow()
                                : button.getRangeHigh(), true);
            }
        } else if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
            if (LevelControlType.RELATIVE == button.getLevelControlType()) {
                LevelManager.getInstance().stopAnimation(this);
            }
        }
    }

    @Override
    protected void handleFeedback(TouchEvent event) {
        Feedback feedback = button.getFeedback();

        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            // A null feedback is handled as NONE; only MOMENTARY shows the on state while pressed.
            switch (feedback != null ? feedback : Feedback.NONE) {
                case MOMENTARY:
                    AbstractButton.this.setCurrentState(STATE_ON);
                    break;
                case BLINK:
                case ON:
                case CHANNEL:
                case INVERT:
                case NONE:
                default:
                    break;
            }

            if (KeyboardDispatcher.isKeyboardEvent(this)) {
                KeyboardDispatcher.getInstance().handleKeyboardEvent(this);
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (feedback != null) {
                switch (feedback) {
                    case MOMENTARY:
                        // Index 1 is STATE_OFF, so a momentary button returns to off on release or
                        // cancel.
                        AbstractButton.this.setCurrentState(1);
                        break;
                    case NONE:
                    case BLINK:
                    case ON:
                    case CHANNEL:
                    case INVERT:
                    default:
                        break;
                }
            }

        }

        // Runs after the local state change so the superclass sees the updated state.
        super.handleFeedback(event);
    }

    /**
     * BOUNDING_BOX accepts any point in the view, PASS_THROUGH accepts none, and the remaining
     * styles accept only points isActiveTouch approves.
     */
    protected boolean isTouched(TouchEvent event) {

        boolean rc = false;

        if (TouchStyle.BOUNDING_BOX == button.getTouchStyle()) {
            rc = true;
        } else if (!(TouchStyle.PASS_THROUGH == button.getTouchStyle())) {
            if (isActiveTouch(event)) {
                rc = true;
            }
        }

        return rc;
    }

    /**
     * A point counts when the state bitmap is not transparent there, when the state has a border,
     * or when the state has neither a bitmap name nor an icon slot.
     */
    private boolean isActiveTouch(TouchEvent event) {
        boolean rc = false;
        int x = (int) event.getX();
        int y = (int) event.getY();

        int aplpha = getAlpha(x, y);
        if (aplpha > 0) {
            rc = true;
        } else if (getCurrentState().getBorder() != null) {
            rc = true;
        } else if (StringUtils.isEmpty(getCurrentState().getBitmapName())
                && getCurrentState().getIconSlot() == null) {
            rc = true;
        }

        return rc;
    }

    /**
     * On ACTION_DOWN, scans the page's children in order up to this button, which are the ones
     * drawn below it. The first child whose model rectangle holds the point and accepts the
     * translated event becomes the target; otherwise the page is. Example: button at left 50, top
     * 20, touched at (10,5), gives page point (60,25); a child at (40,20) sized 100x50 receives
     * (20,5).
     */
    protected boolean handleActiveTouch(TouchEvent event) {
        boolean rc = false;
        float x = event.getX();
        float y = event.getY();

        float oX = getLeft() + x;
        float oY = getTop() + y;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            belowView = null;
            belowViewIsParent = false;
            AbstractElement parent = (AbstractElement) getParent();
            // When the parent is not a PageLayout no target is chosen, so the gesture is not
            // forwarded and false is returned.
            if (parent instanceof PageLayout) {
                PageLayout parentPage = (PageLayout) parent;

                int count = parentPage.getChildCount();
                for (int i = 0; i < count; i++) {
                    View childView = parentPage.getChildAt(i);
                    if (childView instanceof AbstractElement) {
                        AbstractElement child = (AbstractElement) childView;
                        if (child == this) {
                            break;
                        }

                        XMLElement childModel = child.getXMLModel();
                        x = childModel.getX();
                        y = childModel.getY();
                        if (x <= oX && oX < (x + childModel.getWidth()) && y <= oY
                                && oY < (y + childModel.getHeight()) && child.onTouchEvent(new TouchEvent(event, oX - x, oY - y))) {
                            rc = true;
                            belowView = child;
                            break;
                        }
                    }
                }
                if (belowView == null) {
                    belowViewIsParent = true;
                    belowView = parent;
                    // The page gets page coordinates unchanged.
                    rc = belowView.onTouchEvent(new TouchEvent(event, oX, oY));
                }
            }
        } else if (belowView != null) {
            if (!belowViewIsParent) {
                oX -= belowView.getXMLModel().getX();
                oY -= belowView.getXMLModel().getY();
            }
            rc = belowView.onTouchEvent(new TouchEvent(event, oX, oY));
        }

        // Cleared after forwarding so the final UP or CANCEL still reaches the target.
        if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            belowView = null;
            belowViewIsParent = false;
        }

        return rc;
    }

    @Override
    protected void onDraw(android.graphics.Canvas canvas) {
        super.onDraw(canvas);
        // The current state bitmap is drawn at the view origin on top of whatever the superclass
        // painted.
        Bitmap bitmap = drawCurrentState();
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, this.paint);
        }
    }

    @Override
    public boolean onTouchEventContinue(TouchEvent event, boolean fromPassword) {
        boolean rc = false;

        // This local copy hides the eventAction field.
        int eventAction = event.getAction();

        // For a password-confirmed touch, an on packet followed at once by an off packet forms one
        // channel pulse. A port that is null or 0 skips the network step, and a send failure is
        // only printed, so the page flip still runs; the result is false.
        if (fromPassword) {

            // ChannelPort can be empty here
            if (button.getChannelPort() != null && button.getChannelPort() > 0 && button.getChannelCode() != null) {
                Short channelPort = button.getChannelPort();
                Short channelNumber = button.getChannelCode();
                try {
                    byte[] channelPackage = NetLinxNetworkManager.getInstance()
                            .getPackageFactory().createChannelOn(channelPort, channelNumber);
                    NetLinxNetworkManager.getInstance().sendPackage(channelPackage);
                    channelPackage = NetLinxNetworkManager.getInstance()
                            .getPackageFactory().createChannelOff(channelPort, channelNumber);
                    NetLinxNetworkManager.getInstance().sendPackage(channelPackage);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            handlePageFlip(event);
            return rc;
        } // end of password action

        // touchDown is set elsewhere when this button claims the gesture. Draggable popup buttons
        // only move and skip feedback and level handling, the page flip happens only on DOWN, and
        // the claim ends on UP or CANCEL.
        if (touchDown) {

            boolean bPopupDrag = isDragable();

            if (bPopupDrag) {
                handleMoving(event);
            }
            rc = true;
            if (!bPopupDrag) {
                handleFeedback(event);
                handleChangeLevel(event);
            }
            switch (eventAction) {
                case MotionEvent.ACTION_DOWN:
                    handlePageFlip(event);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    touchDown = false;
                    break;
            }
        } else {
            // Unclaimed touches are passed to whatever lies beneath this button.
            rc = handleActiveTouch(event);
        }

        return rc;
    }

    @Override
    public void changeLevelValue(int levelValue, boolean sendToNl) {
        // The level is clamped to the button's range before storing. When sendToNl is set the
        // clamped value is sent even if it did not change.
        levelValue = trimToLevelRange(levelValue);
        if (this.levelValue != levelValue) {
            this.levelValue = levelValue;
        }

        if (sendToNl) {
            sendLevelToNL(levelValue);
        }
    }

    /**
     * Returns 0 when there is no state bitmap or the point lies outside it. An unpainted state is
     * drawn first so the pixel read matches what is shown.
     */
    private int getAlpha(int x, int y) {
        State state = getCurrentState();

        Bitmap bitmap = state.getStateBitmap(button);
        if (bitmap == null) {
            return 0;
        }
        if (!state.isPainted()) {
            bitmap = drawCurrentState();
        }

        if (x >= bitmap.getWidth() || x < 0) {
            return 0;
        }

        if (y >= bitmap.getHeight() || y < 0) {
            return 0;
        }

        int result = bitmap.getPixel(x, y);

        return Color.alpha(result);
    }

    /**
     * Each run sets one state and posts itself again after the iterator's delay. The chain ends
     * when enable is false or the iterator is exhausted, and also when the app handler is null.
     */
    private class AnimateTask implements Runnable {
        private boolean enable = true;
        private final AnimationStateIterator iterator;

        public AnimateTask(int startState, int endState) {
            this.iterator = new PlainIterator(startState, endState);
        }

        public AnimateTask(int startState, int endState, int startTime) {
            this.iterator = new PlainIterator(startState, endState, startTime);
        }

        public AnimateTask(long interval) {
            this.iterator = new BlinkIterator(interval);
        }

        /**
         * Auto-repeat buttons cycle through states; other buttons move in one pass to the last
         * state when feedback is true, or back to state 1 otherwise.
         */
        public AnimateTask(boolean feedback) {
            this.iterator =
                    button.isAutoRepeat() ?
                            new AutoRepeatIterator(feedback) :
                            new PlainIterator(getCurrentStateIndex(), feedback ? button.getStateCount() : 1);
        }

        public void run() {
            if (enable && iterator.hasNext()) {
                setCurrentState(iterator.nextState());
                if (AppContext.getInstance().getHandler() != null) {
                    AppContext.getInstance().getHandler().postDelayed(this, iterator.nextTime());
                }
            }
        }

        public long getNextTime() {
            return iterator.nextTime();
        }

        /**
         * nextState stores what getNextState computes in currentState; hasNext and nextTime read
         * that value.
         */
        private abstract class AnimationStateIterator {
            int currentState;
            int endState;

            abstract public boolean hasNext();

            public int nextState() {
                currentState = getNextState();
                return currentState;
            }

            abstract protected int getNextState();

            abstract public long nextTime();
        }

        /**
         * Steps one index at a time toward endState. The delay is the up or down animation time
         * times 100, divided by the state count. Example: animTimeUp 6 with 4 states gives 150 per
         * step, and three steps go from 1 to 4.
         */
        private class PlainIterator extends AnimationStateIterator {
            private boolean forward;
            private long time;

            private PlainIterator(int currentState, int endState) {
                this.currentState = currentState;
                this.endState = endState;
                this.forward = currentState < endState;
                this.time = (forward ? button.getAnimTimeUp() : button.getAnimTimeDown()) * 100 / button.getStateCount();
            }

            private PlainIterator(int currentState, int endState, long fullTime) {
                this(currentState, endState);
                try {
                    // Spreads fullTime times 100 evenly over the steps, e.g. 3 from state 1 to 4
                    // gives 100 each. Equal states divide by zero; the catch keeps the default
                    // time, and hasNext is false anyway.
                    this.time = 100 * fullTime / (forward ? endState - currentState : currentState - endState);
                } catch (ArithmeticException e) {
                    // only when endState equals currentState
                }
            }

            public long nextTime() {
                return time;
            }

            @Override
            public boolean hasNext() {
                return forward ? currentState < endState : currentState > endState;
            }

            @Override
            protected int getNextState() {
                return forward ? currentState + 1 : currentState - 1;
            }
        }

        /**
         * Cycles 1..stateCount and wraps to 1. While active it never ends, so only disabling the
         * task stops it. When inactive it runs until it reaches STATE_OFF. Example with 3 states
         * from 2: 3, then 1, then stop. The delay divides by stateCount minus 1.
         */
        private class AutoRepeatIterator extends AnimationStateIterator {
            private boolean active = true;
            final long time;

            private AutoRepeatIterator(boolean feedback) {
                currentState = getCurrentStateIndex();
                this.endState = button.getStateCount();
                this.time = button.getAnimTimeUp() * 100 / (button.getStateCount() - 1);
                this.active = feedback;
            }

            @Override
            public boolean hasNext() {
                return active || currentState != STATE_OFF;
            }

            @Override
            protected int getNextState() {
                int nextState = currentState + 1;
                if (nextState > endState) {
                    nextState = 1;
                }
                return nextState;
            }

            @Override
            public long nextTime() {
                return time;
            }
        }

        // make dynamic and animatable bitmap can do blinking animation
        private class BlinkIterator extends AnimationStateIterator {
            /**
             * Field initializers run before the constructor body, so the per-step times come from
             * the button when the iterator is created.
             */
            private int timeUp = button.getAnimTimeUp() * 100 / button.getStateCount();
            private int timeDown = button.getAnimTimeDown() * 100 / button.getStateCount();
            private boolean forward;
            private long period;
            private long restPeriod;

            private BlinkIterator(long interval) {
                this.currentState = getCurrentStateIndex();
                this.endState = button.getStateCount();
                // Starts moving toward the farther end, upward on a tie.
                this.forward = currentState - 1 <= endState - currentState;
                this.period = interval * 100;
                this.restPeriod = this.period;
            }

            @Override
            public int nextState() {

                // A flip reverses direction and refills the period without changing the state, so
                // the end state is shown again. Example: 2 states, steps of 100, period 500: state
                // 2 appears at 100, waits 400, flips, waits 100, and state 1 appears at 600, so
                // each end is held 500.
                if (isNextFlip()) {
                    forward = !forward;
                    restPeriod = period;
                } else {
                    restPeriod -= getNextTime();
                    currentState = getNextState();
                }

                return currentState;
            }

            @Override
            public long nextTime() {
                return isNextFlip() ? restPeriod : getNextTime();
            }

            @Override
            public boolean hasNext() {
                return true;
            }

            @Override
            protected int getNextState() {
                // At either end the computed step bounces back instead of leaving 1..stateCount.
                return forward ?
                       currentState + 1 > button.getStateCount() ? currentState - 1 : currentState + 1
                               : currentState - 1 < 1 ? currentState + 1 : currentState - 1;
            }

            protected long getNextTime() {
                return forward ? timeUp : timeDown;
            }

            /**
             * A flip is due when the next step would overrun the rest of the period, or when
             * getNextState bounced and so points against the current direction.
             */
            protected boolean isNextFlip() {
                return getNextTime() > restPeriod || forward != (getNextState() > currentState);
            }
        }
    }

    /**
     * Holds only the most recently started task; stopAnimation disables that one alone.
     */
    private AnimateTask animateThread = null;

    /**
     * endTime is used as the total duration, split across the steps.
     */
    public void startPlainAnimation(int startState, int endState, int endTime) {
        animateThread = new AnimateTask(startState, endState, endTime);
        AppContext.getInstance().getHandler().postDelayed(animateThread, animateThread.getNextTime());
    }

    public void startPlainAnimation(int startState, int endState) {
        animateThread = new AnimateTask(startState, endState);
        AppContext.getInstance().getHandler().postDelayed(animateThread, animateThread.getNextTime());
    }

    public void startBlinkAnimation() {
        // The blink interval is the project's feedback blink rate, scaled by 100 in BlinkIterator.
        animateThread = new AnimateTask(AppContext.getInstance().getTp4Data().getProject().getFeedbackBlinkRate());
        AppContext.getInstance().getHandler().postDelayed(animateThread, animateThread.getNextTime());
    }

    public void startDefaultAnimation(boolean feedback) {
        animateThread = new AnimateTask(feedback);
        AppContext.getInstance().getHandler().postDelayed(animateThread, animateThread.getNextTime());
    }

    public void stopAnimation() {
        if (animateThread != null) {
            // A run already queued still fires, but does nothing and does not post again.
            animateThread.enable = false;
        }
    }

    public abstract void onChangeFeedbackType();

    /**
     * Only popup buttons on channel port 0 with the popup-drag code are draggable. The answer is
     * cached once the parent is a popup; on other parents the value stays 0 and is checked again
     * on each call.
     */
    public boolean isDragable() {

        if (isDragable == 0) {
            PageLayout view = (PageLayout) getParent();
            if (view.isPopup()) {
                Short cp = button.getChannelPort();
                Short cc = button.getChannelCode();
                isDragable = (cp != null && cp == 0 && cc != null && cc == Port0Manager.CP_PageFlip_PopupDrag) ? 1 : 2;
            }
        }

        return isDragable == 1 ? true : false;
    }

    boolean isDoubleBeep() {

        Short levelCode = button.getLevelCode();
        Short channelCode = button.getChannelCode();
        Feedback feedbackType = button.getFeedback();


        // True only when the button has no action: feedback NONE or CHANNEL, no level or channel
        // code (0 counts as none), and empty strings, commands and page flips. A null feedback
        // gives false.
        return (feedbackType == Feedback.NONE || feedbackType == Feedback.CHANNEL) &&
                (levelCode == null || levelCode == 0) &&
                (channelCode == null || channelCode == 0) &&
                button.getStringString().isEmpty() &&
                button.getCommandsString().isEmpty() &&
                button.getPageFlips().isEmpty();
    }
}
