/*
 * Keeps one LevelInfo per packed port/code key and moves each level's value toward a target,
 * either as a timed absolute ramp (animateTo) or as a repeating relative step
 * (animateWithStepping), both driven by one ValueAnimator per level. Each animated value goes
 * through setValue, which notifies LevelChangeListener objects and, for keys whose port and code
 * are both positive, sends the value to the master through netLinxManager.nlConnection. Values
 * from the master go through setValueFromMaster, which only notifies. End listeners schedule
 * further animation through Application's handler rather than restarting inside the callback.
 */
package com.weltero.tpcontrol.tp4.manager;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.utils.LevelHelper;
import com.weltero.tpcontrol.tp4.model.utils.ModelsHelper;

import java.util.HashSet;
import java.util.TreeMap;

public final class LevelManager implements Manager, PortCodeConstants {
    private final NetLinxManager netLinxManager;

    /**
     * Keyed by the integer that ModelsHelper packs from port and code; entries are created lazily
     * by getLevelInfo and live until stop.
     */
    private final TreeMap<Integer, LevelInfo> levels = new TreeMap<>();

    public LevelManager(NetLinxManager netLinxManager) {
        this.netLinxManager = netLinxManager;
    }

    @Override
    public void start(Context context) {
    }

    @Override
    public void stop() {
        // After clearing, getLevelInfo builds new objects, so LevelInfo references obtained
        // earlier are no longer the ones stored here.
        levels.clear();
    }

    /**
     * Without an aux level the result is a fresh LevelInfo that is not stored in the map, so
     * master updates routed through getLevelInfo(Integer) never reach it.
     */
    public LevelInfo getAuxLevelInfo(ButtonModel button) {
        return button.hasAuxLevel()
                ? this.getLevelInfo(button.getAuxLevelPortCode())
                : new LevelInfo(button.getAuxLevelPortCode());
    }

    /**
     * Lookup-or-create: repeated calls with the same key return the same instance, which is what
     * lets listeners registered on it hear later master updates.
     */
    public LevelInfo getLevelInfo(Integer portCode) {
        LevelInfo info = levels.get(portCode);
        if (info == null) {
            info = new LevelInfo(portCode);
            levels.put(portCode, info);
        }
        return info;
    }

    public LevelInfo getLevelInfo(ButtonModel button) {
        return button.hasLevel()
                ? this.getLevelInfo(button.getLevelPortCode())
                : new LevelInfo(button.getLevelPortCode());
    }

    /**
     * Entries whose port or code is zero, such as the port-0 connection status level, are skipped
     * and keep their value; resetValue sends nothing to the master.
     */
    public void resetNlManagedValues() {
        for (Integer key : levels.keySet()) {
            short port = ModelsHelper.getPort(key);
            short code = ModelsHelper.getCode(key);
            if (port != 0 && code != 0) {
                LevelInfo levelInfo = levels.get(key);
                if (levelInfo != null) {
                    levelInfo.resetValue();
                }
            }
        }
    }

    public class LevelInfo {
        private static final int DIRECTION_STATIC = 0;
        private static final int DIRECTION_DECREASING = -1;
        private static final int DIRECTION_INCREASING = 1;

        private final Integer portCode;
        private final HashSet<LevelChangeListener> listeners = new HashSet<LevelChangeListener>();

        /**
         * value is what listeners see; targetValue is where the running animation heads, or value
         * plus stepValue in step mode.
         */
        private int value;
        private int targetValue;
        private int rangeLow;
        private int rangeHigh;
        private int upTime;
        private int downTime;
        /**
         * A nonzero stepValue marks step mode; animateTo sets it back to zero, and the update
         * listener only clamps at the target when it is zero.
         */
        private int stepValue;
        private int stepTime;

        private final ValueAnimator animator = new ValueAnimator();

        /**
         * Set in the constructor; only levels with this flag are sent to the master.
         */
        private boolean isNoSetupPort = false;
        private int direction = DIRECTION_STATIC;

        /**
         * Continues an absolute ramp whose target moved while it ran. Posting defers the restart
         * until the current update has stored its value, so an end caused by the update listener's
         * own cancel at the target finds value equal to targetValue and animate returns at once.
         */
        private Animator.AnimatorListener animatorListener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (value != targetValue) {
                    Application.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            animate(getAbsoluteAnimDuration());
                        }
                    });
                }
            }
        };

        /**
         * Chains the next step after each step ends; the chain stops when stepTime or stepValue
         * becomes zero or when this listener is removed by stopStepAnimation or animate.
         */
        private Animator.AnimatorListener relativeListener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                Application.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        animateWithStep();
                    }
                });
            }
        };

        private ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                if (value == null) {
                    value = 0;
                }

                // In absolute mode an interpolated value that passes the target is held at the
                // target and the animator is cancelled; step mode skips this check.
                if (stepValue == 0) {
                    if (direction == DIRECTION_INCREASING && value >= targetValue) {
                        value = targetValue;
                    } else if (direction == DIRECTION_DECREASING && value <= targetValue) {
                        value = targetValue;
                    }

                    if (value == targetValue) {
                        animator.cancel();
                    }
                }

                // Updates in both modes pass through LevelHelper.normalizeLevel with the current
                // range before being stored.
                value = LevelHelper.normalizeLevel(value, rangeLow, rangeHigh);
                LevelInfo.this.setValue(value);
            }
        };

        public LevelInfo(Integer portCode) {
            this.portCode = portCode;
            // Example: a key packing port 1 and code 5 gives true; any key with port 0 or code 0
            // gives false.
            this.isNoSetupPort = ModelsHelper.getPort(portCode) > 0 && ModelsHelper.getCode(portCode) > 0;

            animator.setInterpolator(ModelsHelper.INTERPOLATOR);
            animator.addUpdateListener(updateListener);
            animator.addListener(animatorListener);
        }

        public void addLevelChangeListener(LevelChangeListener listener) {
            if (listener != null) {
                listeners.add(listener);
            }
        }

        private void fireLevelChangeEvent() {
            for (LevelChangeListener listener : listeners) {
                listener.onLevelChange(portCode, value);
            }
        }

        public void removeLevelChangeListener(LevelChangeListener listener) {
            if (listener != null) {
                this.listeners.remove(listener);
            }
        }

        public Integer getPortCode() {
            return portCode;
        }

        public int getValue() {
            return value;
        }

        /**
         * Outgoing path used by animations and stepping. When the value is unchanged, a stepping
         * level resting on rangeLow or rangeHigh still resends that value, so the master keeps
         * receiving the bound on each step.
         */
        public void setValue(int value) {
            if (this.value != value) {
                this.value = value;

                if (isNoSetupPort) {
                    netLinxManager.nlConnection.sendLevel(portCode, value);
                }

                fireLevelChangeEvent();
            } else if (isNoSetupPort && stepTime > 0 && stepValue != 0) {
                if (value == rangeHigh || value == rangeLow) {
                    netLinxManager.nlConnection.sendLevel(portCode, value);
                }
            }
        }

        public void resetValue() {
            if (value != 0) {
                value = 0;
                fireLevelChangeEvent();
            }
        }

        /**
         * Incoming path from the master: notifies listeners but sends nothing, so a received level
         * is not echoed back.
         */
        public void setValueFromMaster(int value) {
            if (this.value != value) {
                this.value = value;
                fireLevelChangeEvent();
            }
        }

        /**
         * Same as setValue without the step-mode edge resend; an unchanged value produces no
         * traffic.
         */
        public void setFinalValue(int value) {
            if (this.value != value) {
                this.value = value;

                if (isNoSetupPort) {
                    netLinxManager.nlConnection.sendLevel(portCode, value);
                }

                fireLevelChangeEvent();
            }
        }

        /**
         * Returns without any effect when the target is unchanged, even if range or times differ.
         * The current value is clamped into a new range before the duration is computed. A running
         * animation is restarted only on a direction change, a changed range or time, or when
         * leaving step mode. Otherwise
         * the update clamp and end listener carry it to the new target.
         */
        public void animateTo(int lowRange, int highRange, int upTime, int downTime, int finalValue) {
            if (this.targetValue == finalValue) return;

            boolean rangeChanged = false;

            if (this.rangeLow != lowRange) {
                this.rangeLow = lowRange;
                if (rangeLow > value) {
                    value = rangeLow;
                }
                rangeChanged = true;
            }

            if (this.rangeHigh != highRange) {
                this.rangeHigh = highRange;
                if (rangeHigh < value) {
                    value = rangeHigh;
                }
                rangeChanged = true;
            }

            if (this.upTime != upTime) {
                this.upTime = upTime;
                rangeChanged = true;
            }

            if (this.downTime != downTime) {
                this.downTime = downTime;
                rangeChanged = true;
            }

            // Captured before stepValue is cleared so a running step animation is replaced by an
            // absolute one even when direction and range are unchanged.
            boolean wasStepping = this.stepValue != 0;
            this.stepTime = 0;
            this.stepValue = 0;
            this.targetValue = finalValue;

            // Example: value 20 and finalValue 80 give direction 1; a running downward ramp
            // (direction -1) is cancelled and restarted upward.
            int diff = finalValue - this.value;
            int direction = Integer.signum(diff);
            if (!animator.isRunning()) {
                this.direction = direction;
                animate(getAbsoluteAnimDuration());
            } else if (this.direction != direction || rangeChanged || wasStepping) {
                this.direction = direction;
                animator.cancel();
                animate(getAbsoluteAnimDuration());
            }
        }

        /**
         * Scales the full-range time by the fraction still to travel, in long arithmetic so the
         * product cannot overflow int. Example: upTime 2000, range 0..255, value 0, target 51
         * gives 2000*51/255 = 400 ms. A zero range or static direction gives 0, which makes
         * animate set the target directly.
         */
        private int getAbsoluteAnimDuration() {
            int duration = 0;
            int levelRange = rangeHigh - rangeLow;
            if (levelRange != 0) {
                switch (direction) {
                    case DIRECTION_INCREASING:
                        duration = (int)(1L * upTime * Math.abs(1L*targetValue-value) / levelRange);
                        break;
                    case DIRECTION_DECREASING:
                        duration = (int)(1L * downTime * Math.abs(1L*targetValue-value) / levelRange);
                        break;
                }
            }
            return duration;
        }

        /**
         * Removing the end listeners first keeps cancel from scheduling a restart.
         */
        public void stopAnimation() {
            direction = DIRECTION_STATIC;
            animator.removeAllListeners();
            animator.cancel();
        }

        /**
         * Detaches the step chain without cancelling, so a step already running finishes but
         * relativeListener no longer starts the next one.
         */
        public void stopStepAnimation() {
            direction = DIRECTION_STATIC;
            stepValue = 0;
            stepTime = 0;
            animator.removeAllListeners();
        }

        @SuppressWarnings("ConstantConditions")
        private void animate(int animationDuration) {
            // Nothing to do when already at the target; a non-positive duration sets the value
            // directly instead of animating.
            if (value == targetValue) return;

            if (animationDuration > 0) {
                // Listeners are removed before cancel so the cancel does not fire animatorListener
                // or relativeListener for the animation being replaced; only animatorListener is
                // then re-added.
                animator.removeAllListeners();
                animator.cancel();
                animator.addListener(animatorListener);
                animator.setIntValues(value, targetValue);
                animator.setDuration(animationDuration);
                animator.start();
            } else {
                setValue(targetValue);
            }
        }

        @SuppressWarnings("ConstantConditions")
        private void animateWithStep() {
            // Stops the chain once stepping has been cleared.
            if (stepTime <= 0 || stepValue == 0) return;
            // Each step targets one stepValue from the current value.
            targetValue = value + stepValue;
            animator.removeAllListeners();
            animator.cancel();
            animator.addListener(relativeListener);
            animator.setIntValues(value, targetValue);
            animator.setDuration(stepTime);
            animator.start();
        }

        public void animateWithStepping(int lowRange, int highRange, int stepValue, int stepTime) {
            this.direction = Integer.signum(stepValue);
            this.rangeHigh = highRange;
            this.rangeLow = lowRange;
            this.stepValue = stepValue;
            this.stepTime = stepTime;

            // Range and step are stored first, then the current value is normalized into the new
            // range.
            value = LevelHelper.normalizeLevel(value, lowRange, highRange);

            // A zero stepTime, or a step so large that the range holds fewer than two of them,
            // applies one immediate step. Example: range 0..100 with stepValue 60 gives 100/60 = 1
            // < 2. With stepTime positive, the animated stepping below still starts afterwards.
            if (stepTime == 0 || stepValue != 0 && Math.abs((highRange-lowRange)/stepValue) < 2) {
                int newValue = value + stepValue;
                newValue = LevelHelper.normalizeLevel(newValue, lowRange, highRange);
                setValue(newValue);
            }

            if (stepTime > 0) {
                switch (direction) {
                    case DIRECTION_DECREASING:
                    case DIRECTION_INCREASING:
                        animateWithStep();
                        break;
                    // A zero step leaves nothing to animate, so the target is pinned to the
                    // current value.
                    case DIRECTION_STATIC:
                        targetValue = value;
                        break;
                }
            }
        }

        /**
         * The target equals the current value, so setValue changes nothing and only resends a
         * range bound in step mode.
         */
        public void shiftToRoundValue() {
            targetValue = Math.round(value);
            setValue(targetValue);
        }
    }

    /**
     * Called with the level's packed key and new value on each change that passes the setters'
     * inequality checks.
     */
    public interface LevelChangeListener {
        void onLevelChange(Integer portCode, int newValue);
    }
}
