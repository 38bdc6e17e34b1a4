/*
 * Animates a component's level toward a target in timed steps on the shared scheduled executor.
 * injectLevel reads the component's button settings and turns the level difference and ramp time
 * into a step count, step size, step delay and an optional rest pause. run applies one step per
 * call, pushes the rounded value to the component and reschedules itself until the target is
 * reached. LevelManager removes the animation when it finishes or is stopped. Relative buttons
 * repeat bursts of steps until enable is cleared.
 */
package com.weltero.tpcontrol.level;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.utils.Calc;
import com.weltero.tpcontrol.view.AbstractComponent;
import com.weltero.tpcontrol.xml.page.Button;
import com.weltero.tpcontrol.xml.page.ButtonType;
import com.weltero.tpcontrol.xml.page.LevelControlType;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class LevelAnimation implements Runnable {
    /**
     * Shortest step delay in milliseconds; faster ramps use fewer, larger steps instead.
     */
    private static final int MIN_DELAY = 50;
    /**
     * Set once the target has been shown in the current burst, so later steps in that burst send
     * no further level updates.
     */
    private boolean boundReached;
    boolean isLowRampTime = false;
    private int levelChangeStepCounter;
    private int levelChangeRestTime;
    private int levelChangeStepNumber;
    private float levelChangeStepValue;
    private int levelChangeStepTime;
    AbstractComponent component;
    int targetLevelValue;
    private float currentLevelValue;
    /**
     * Volatile so that changes made on another thread are seen by run on the executor thread.
     */
    volatile boolean keepControlValue;
    volatile boolean enable = true;
    boolean continuously = false;
    private LevelManager levelManager;

    public LevelAnimation(AbstractComponent btn, int value, boolean continuously) {
        component = btn;
        this.continuously = continuously;
        this.levelManager = LevelManager.getInstance();
        injectLevel(value);
    }

    public float getCurrentLevelValue() {
        return currentLevelValue;
    }

    /**
     * Can be called again on a running animation to retarget it; it resets the step counter and
     * the bound flag. Example: range 0..100, rangeTimeUp 20, level 30 to 80: rampTime 2000, diff
     * 50, jobTime 1000, stepTime 20 is below 50, so times is 20, giving 20 steps of 2.5 every 50
     * ms.
     */
    public void injectLevel(int level) {

        Button aButton = component.getButton();

        currentLevelValue = component.getLevelValue();
        targetLevelValue = level;
        keepControlValue = false;
        int levelControlValue = 0;
        int levelControlRepeatTime = 0;
        int rangeValue = aButton.getRangeHigh() - aButton.getRangeLow();

        // A relative general button moves by its own control value rather than toward the
        // requested level. With no repeat time, the target becomes the current level plus that
        // value, clamped to the range.
        if (ButtonType.GENERAL == aButton.getType() && LevelControlType.RELATIVE == aButton.getLevelControlType()) {
            levelControlValue = aButton.getLevelControlValue();
            keepControlValue = true;
            levelControlRepeatTime = aButton.getLevelControlRepeatTime();
            if (levelControlRepeatTime == 0) {
                float newControlValue = Calc.trimToRange(currentLevelValue + levelControlValue, aButton.getRangeLow(), aButton.getRangeHigh());
                targetLevelValue = Math.round(newControlValue);
            }
        } else {
            levelControlValue = level - component.getLevelValue();
        }

        int diff = Math.abs(levelControlValue);
        // A zero change counts as one unit so the divisions below never divide by zero.
        if (diff == 0) {
            diff = 1;
        }
        int rampTime = levelControlValue < 0 ? aButton.getRangeTimeDown() : aButton.getRangeTimeUp();

        rampTime *= 100;
        // Compares the button's configured ramp time before scaling, so values below 3 mark a low
        // ramp time.
        isLowRampTime = rampTime / 100 < 3;

        int jobTime = Math.round((float) rampTime * diff / rangeValue);

        // Pause after each burst so that a burst plus its pause lasts the repeat time; this is
        // zero when there is no repeat time.
        levelChangeRestTime = Math.max(0, levelControlRepeatTime - jobTime);

        int stepTime = jobTime / diff;

        if (stepTime < MIN_DELAY) {
            int times = jobTime / MIN_DELAY;
            if (times <= 1) {
                levelChangeStepTime = jobTime;
                levelChangeStepValue = levelControlValue;
                levelChangeStepNumber = 1;
            } else {
                levelChangeStepTime = jobTime/times;
                levelChangeStepValue = (float) levelControlValue/times;
                levelChangeStepNumber = times;
            }
        } else {
            levelChangeStepTime = stepTime;
            // Integer division gives a step of plus or minus 1, or 0 when there is no change.
            levelChangeStepValue = levelControlValue / diff;
            levelChangeStepNumber = diff;
        }

        levelChangeStepCounter = levelChangeStepNumber;

        boundReached = false;
    }

    /**
     * A zero step counts as reached, so a no-change animation ends on its first run unless it is
     * continuous.
     */
    private boolean limitReached(int levelValue) {
        return levelChangeStepValue > 0 && levelValue >= targetLevelValue || levelChangeStepValue < 0
                && levelValue <= targetLevelValue || levelChangeStepValue == 0;
    }

    private boolean limitReached(float levelValue) {
        return levelChangeStepValue > 0 && levelValue >= targetLevelValue || levelChangeStepValue < 0
                && levelValue <= targetLevelValue || levelChangeStepValue == 0;
    }


    @Override
    public void run() {
        // A disabled, non-repeating animation stops without rescheduling and without calling
        // destroyAnimation.
        if (!enable && !keepControlValue) {
            return;
        }

        if (limitReached(currentLevelValue) && !continuously) {
            levelManager.destroyAnimation(component);
            return;
        }

        levelChangeStepCounter--;
        currentLevelValue += levelChangeStepValue;

        int displayLevelValue = Math.round(currentLevelValue);

        boolean reached = limitReached(displayLevelValue);
        if (reached) {
            // Snaps the shown value to the exact target, so rounding never overshoots or stops
            // short.
            displayLevelValue = targetLevelValue;
        }

        if (!boundReached) {
            component.changeLevelValue(displayLevelValue, true);
            component.dispatchLevelEvent(displayLevelValue);
        }

        if (reached) {
            boundReached = true;
        }

        long startDelay = levelChangeStepTime;

        // At the end of a burst the counter resets and the rest pause is added. A relative
        // animation that has been disabled stops here, after a full burst.
        if (levelChangeStepCounter <= 0) {
            startDelay += levelChangeRestTime;
            levelChangeStepCounter = levelChangeStepNumber;
            boundReached = false;

            if (keepControlValue && !enable) {
                levelManager.destroyAnimation(component);
                return;
            }
        }

        ScheduledThreadPoolExecutor service = AppContext.getsSheduled();
        // Without an executor the animation just stops, because nothing reschedules it.
        if (service != null) {
            service.schedule(this, startDelay, TimeUnit.MILLISECONDS);
        }
    }
}
