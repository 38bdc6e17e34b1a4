/*
 * Keeps one StateAnimator per button model and steps the button's displayed state index over time
 * with an ObjectAnimator that calls the animator's own setStateIndex. getStateAnimator creates
 * animators lazily and reuses them, and stop cancels and forgets them all. StateAnimator.animate
 * chooses, from auto-repeat, feedback kind, the player's channel status and the command time,
 * between a timed sweep, a repeating lap, a deferred restore or an immediate jump. Repeats are
 * restarted by a runnable posted to the application Handler, which reads isRepeating only when its
 * delay runs out, so stopRepeat takes effect at the end of the current lap. shutDown ends a
 * two-state repeat started by animate.
 */
package com.weltero.tpcontrol.tp4.manager;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.enums.Feedback;
import com.weltero.tpcontrol.tp4.model.utils.ModelsHelper;

import java.util.ArrayList;
import java.util.TreeMap;

public final class StateAnimationManager implements Manager {


  /**
   * Keyed by the parent shifted into the high 32 bits OR-ed with the id, so parent 3 and id 5 give
   * (3 << 32) | 5; entries stay until stop().
   */
  private final TreeMap<Long, StateAnimator> stateAnimators = new TreeMap<>();
  private boolean isRunning;

  /**
   * Only raises the running flag; animators are created on demand by getStateAnimator, not here.
   */
  @Override
  public void start(Context context) {
    if (!isRunning) {
      isRunning = true;
    }
  }

  @Override
  public void stop() {
    // Each animator is cleared before the map is emptied, so no queued lap keeps running; later
    // getStateAnimator calls build fresh animators.
    if (isRunning) {
      isRunning = false;
      for (StateAnimator stateAnimator : stateAnimators.values()) {
        stateAnimator.clearAnimation();
      }
      stateAnimators.clear();
    }
  }


  public static class StateAnimator {

    /**
     * When non-empty, maps the animated value (0 or 1) to real model states for the two-state
     * repeat set up in animate; for example [3, 7] turns value 1 into state 7.
     */
    private final ArrayList<Integer> states = new ArrayList<>();
    private final ButtonModel model;
    private final ObjectAnimator animator;
    /**
     * Last value received from the animator; -1 at start and before restarts, so the first frame
     * is never dropped as a duplicate.
     */
    private int stateIndex;

    /**
     * Called by the ObjectAnimator through the "stateIndex" property; negative and repeated values
     * are ignored, and a value at or beyond the states size passes through unchanged.
     */
    public void setStateIndex(int stateIndex) {
      if (stateIndex < 0 || this.stateIndex == stateIndex) return;
      this.stateIndex = stateIndex;
      stateIndex = (states.size() > stateIndex) ? states.get(stateIndex) : stateIndex;
      model.setStateIndex(stateIndex);
    }

    private boolean isRepeating;
    /**
     * State the model returns to when a repeat ends or a deferred restore runs.
     */
    private int repeatStopState;
    private final AnimatorListenerAdapter listener;
    private final AnimatorListenerAdapter repeatListener;
    /**
     * Milliseconds to wait before the next lap or before restoring repeatStopState.
     */
    private int repeatStartDelay;
    /**
     * Raised by each listener's start callback and cleared on end; isRunningAnimation reports it.
     */
    private boolean isRunning;

    /**
     * Records state0 as the state to return to; a time of zero or less skips the animator and sets
     * state1 at once.
     */
    private void animate(
      int state0, int state1,
      int time, boolean repeat) {
      isRepeating = repeat;
      repeatStopState = state0;
      animator.cancel();
      if (time > 0) {
        animator.setIntValues(state0, state1);
        animator.setDuration(time);
        animator.removeAllListeners();
        animator.addListener(repeat ? repeatListener : listener);
        animator.start();
      } else {
        model.setStateIndex(state1);
      }
    }

    /**
     * isRepeating is cleared before cancel, so if the repeat listener is attached the runnable it
     * posts on end restores the first state instead of restarting.
     */
    public void disableAnimation() {
      int firstStateIndex = model.getFirstStateIndex();
      isRepeating = false;
      repeatStopState = firstStateIndex;
      animator.cancel();
      model.setStateIndex(firstStateIndex);
    }


    public StateAnimator(final ButtonModel model) {
      this.model = model;
      stateIndex = -1;

      animator = new ObjectAnimator();
      animator.setTarget(this);
      animator.setPropertyName("stateIndex");
      animator.setInterpolator(ModelsHelper.INTERPOLATOR);

      // Tracks only whether a one-shot sweep is running.
      listener = new AnimatorListenerAdapter() {
        @Override public void onAnimationStart(Animator animation) {
          isRunning = true;
        }
        @Override public void onAnimationEnd(Animator animation) {
          isRunning = false;
        }
      };

      repeatListener = new AnimatorListenerAdapter() {

        // One runnable instance is reused for every lap: it restarts the same animator while
        // isRepeating holds, otherwise stops and restores repeatStopState.
        private Runnable runnable = new Runnable() {
          @Override public void run() {
            if (isRepeating) animator.start();
            else {
              isRunning = false;
              model.setStateIndex(repeatStopState);
            }
          }
        };

        @Override public void onAnimationStart(Animator animation) {
          isRunning = true;
        }

        // The end callback also fires when the animator is cancelled while running, so a cancel
        // still posts the runnable.
        @Override public void onAnimationEnd(Animator animation) {
          Application.getHandler().postDelayed(runnable, repeatStartDelay);
        }
      };

      // Used for timed auto-repeat commands: after the sweep ends it waits repeatStartDelay and
      // then puts the model back to repeatStopState.
      aniCommandListener = new AnimatorListenerAdapter() {
        @Override public void onAnimationStart(Animator animation) {
          isRunning = true;
        }
        @Override public void onAnimationEnd(Animator animation) {
          isRunning = false;
          Application.getHandler().postDelayed(new Runnable() {
            @Override public void run() {
              model.setStateIndex(repeatStopState);
            }
          }, repeatStartDelay);
        }
      };
    }

    private final Animator.AnimatorListener aniCommandListener;

    /**
     * Taken from the first player passed to animate and kept for shutDown.
     */
    private ChannelManager channelManager = null;
    private boolean timeForChannelApplied = false;
    /**
     * Command time saved while the button's channel is on; animateWithUpTime uses it instead of
     * the model's up time and sets timeForChannelApplied.
     */
    private int timeForChannelOn = -1;
    /**
     * A value above zero replaces the target of animateWithDownTime.
     */
    private int blinkStartState = -1;
    /**
     * Direction and time of the last timed auto-repeat command; a later zero-time command reads
     * them to decide how to end that command.
     */
    private int repeatDirection = -1; //0 - down, 1 - up
    private int repeatTime = -1;

    /**
     * Listeners are removed before cancel, so the cancel's end callback neither posts the repeat
     * runnable nor touches isRunning.
     */
    private void clearAnimation() {
      isRepeating = false;
      isRunning = false;
      blinkStartState = -1;
      states.clear();
      animator.removeAllListeners();
      animator.cancel();
    }

    /**
     * Scales the full up time by the share of states spanned: with 10 states and 1000 ms, 2 to 6
     * spans 5 states, giving 500 ms and a lap delay of 100 ms (integer division).
     */
    public void animateWithUpTime(int fromState, int toState, boolean repeat) {
      int span = Math.abs(toState - fromState) + 1;
      int size = model.getStateCount();
      int time = model.getAnimTimeUp();
      if (timeForChannelOn > -1) {
        timeForChannelApplied = true;
        time = timeForChannelOn;
      }
      repeatStartDelay = time / size;
      time = time * span / size;
      animate(fromState, toState, time, repeat);
    }

    public void animateWithDownTime(int fromState, int toState, boolean repeat) {
      // Same scaling as animateWithUpTime but with the down time, and the target is replaced by a
      // saved blink state.
      toState = blinkStartState > 0 ? blinkStartState : toState;
      int span = Math.abs(toState - fromState) + 1;
      int size = model.getStateCount();
      int time = model.getAnimTimeDown() * span / size;
      repeatStartDelay = model.getAnimTimeDown() / size;
      animate(fromState, toState, time, repeat);
    }

    public boolean isRunningAnimation() {
      return isRunning;
    }

    public void stopRepeat() {
      isRepeating = false;
    }

    public void prolongRepeat() {
      isRepeating = true;
    }

    /**
     * Entry point for a state command; clearAndCancel stays true unless a branch starts or
     * schedules its own animation, and in that case the model jumps straight to state1 at the end.
     */
    public void animate(int state0, int state1, int time, Tp4Player tp4Player) {
      if (tp4Player == null)
        throw new RuntimeException("tp4Player can not be null");

      if (channelManager == null)
        channelManager = tp4Player.channelManager;

      //saved time if repeat
      if (       time > 0
              && model.isAutoRepeat()
              && model.hasChannel()
              && model.getChannelPort() > 0
              && channelManager.getChannel(model.getChannelPortCode()))
        timeForChannelOn = time;


      blinkStartState = -1;
      states.clear();
      boolean clearAndCancel = true;
      // shutDown resets this flag only when it ends a two-state repeat.
      model.setWasCommandANI(true);
      boolean hasChannelControl = false;

      //for autorepeat if time lager than zero
      if (model.isAutoRepeat()) {

        // A zero-time command leaves the earlier direction and time in place for the release
        // handling further down.
        if (state0 > state1) {
          if (time > 0) {
            repeatDirection = 0;
            repeatTime = time;
          }
        } else {
          if (time > 0) {
            repeatDirection = 1;
            repeatTime = time;
          }
        }

        // ON always counts as channel-controlled; CHANNEL, INVERT and BLINK only with a positive
        // port whose channel is on; any other feedback does not.
        switch (model.getFeedback()) {

          case ON:
            hasChannelControl = true;
            break;
          case CHANNEL:
          case INVERT:
          case BLINK:
            hasChannelControl =
              model.hasChannel()
              && model.getChannelPort() > 0
              && tp4Player.channelManager.getChannel(model.getChannelPortCode());
            break;
        }


      }
      // Channel-controlled: listeners are dropped and the animator stopped before any new run is
      // set up.
      if (hasChannelControl) {
        repeatStopState = state0;
        repeatStartDelay = 0;
        animator.removeAllListeners();
        animator.cancel();

        //for repeat in any time
        if (time > 0) {

          // A falling or equal command (unless INVERT) sweeps once up to the last state; otherwise
          // it repeats between state0 and state1.
          clearAndCancel = false;

          //moving by channel turn off
          if (     state0 >= state1
                && model.getFeedback() != Feedback.INVERT)
            animateWithUpTime(state0, model.getLastStateIndex(), false);
          else {
            animateWithUpTime(state0, state1, true);
          }
        }
        //for one lap
        else {

          //go up to buttons last state
          if (     state0 >= state1
                && model.getFeedback() != Feedback.INVERT) {
            // Zero-time falling command: sweep from state1 up to the last state.
            clearAndCancel = false;

            switch (model.getFeedback()) {
              case BLINK:
                // Saved so a later animateWithDownTime targets the last state.
                blinkStartState = model.getLastStateIndex();
                break;
            }

            animateWithUpTime(state1, model.getLastStateIndex(), false);
          }
          //go up to buttons first state
          else {
            switch (model.getFeedback()) {
              case BLINK:
                // BLINK leaves clearAndCancel true, so the model simply jumps to state1.
                isRunning = false;
                isRepeating = false;
                blinkStartState = 0;
                break;

              case ON:
              case CHANNEL:

              case INVERT:
              default:

                clearAndCancel = false;

                // repeat between state0 and state1
                states.add(state0);
                states.add(state1);

                int size = model.getStateCount();
                int lapTime = model.getAnimTimeUp() / size;
                repeatStartDelay = lapTime;
                isRepeating = true;
                animator.setIntValues(0, 1);
                animator.setDuration(lapTime);
                animator.addListener(repeatListener);
                animator.start();

                break;
            }
          }
        }
      } else {

        // Not channel-controlled, with a positive time: the animator is re-armed from state0 to
        // state1 over the given time.
        if (time > 0) {
          repeatStopState = state0;
          repeatStartDelay = 0;
          animator.removeAllListeners();
          animator.cancel();
          isRepeating = false;
          animator.setIntValues(state0, state1);
          animator.setDuration(time);
          if (model.isAutoRepeat()) {

            //state0 to model.getLastStateIndex();
            if (     state0 >= state1
                  && model.getFeedback() != Feedback.INVERT) {
              // Re-targets to the last state with time scaled by the states crossed: 1000 ms from
              // 2 to last state 9 of 10 gives 700 ms; isRepeating is false here, so it runs once.
              clearAndCancel = false;
              state1 = model.getLastStateIndex();
              animate(state0, state1, time * (state1 - state0) / model.getStateCount(), isRepeating);

            }
            //едем без повторения к состоянию state1
            else {
              clearAndCancel = false;
              // Delay is the time per state: 0 to 4 in 500 ms gives 100 ms before state0 is
              // restored.
              repeatStartDelay = time / (Math.abs(state1 - state0) + 1);
              animator.addListener(aniCommandListener);
              animator.start();
            }
          }
          //анимация до указанного состояния
          else {
            // Without auto-repeat the sweep just ends on state1 with no listener attached.
            clearAndCancel = false;
            animator.start();
          }
        }
        else {

          // A zero-time command after a timed auto-repeat one acts as the release of that command.
          if (model.isAutoRepeat()
                  && repeatDirection != -1
                  && repeatTime > 0) {


            //down
            if (repeatDirection == 0) {

              //state1 to model.getLastStateIndex();
              if (     state0 > state1) {

                // Restarts from state1 to the last state with the restore listener, reusing the
                // previous duration; ON and INVERT fall through to the immediate jump.
                repeatStopState = state0;

                animator.removeAllListeners();
                animator.cancel();

                switch (model.getFeedback()) {
                  case ON:
                  case INVERT:
                    break;
                  default:
                    clearAndCancel = false;

                    int from = state1;
                    state1 = model.getLastStateIndex();
                    stateIndex = -1;
                    animator.setIntValues(from, state1);
                    animator.addListener(aniCommandListener);
                    animator.start();

                    break;

                }

              } else {

                // Clearing the stored direction makes later zero-time commands take the
                // immediate-jump path.
                repeatTime = -1;
                repeatDirection = -1;

                switch (model.getFeedback()) {
                  case ON:
                  case INVERT:
                    break;
                  default:

                    repeatStopState = state0;

                    // If still running, the sweep is cut, the model jumps to state1 and the end
                    // callback is called directly so the restore to state0 is scheduled one
                    // state-time later.
                    if (isRunning) {

                      clearAndCancel = false;

                      animator.removeAllListeners();
                      animator.cancel();
                      model.setStateIndex(state1);
                      repeatStartDelay = (int)animator.getDuration() / model.getStateCount();
                      aniCommandListener.onAnimationEnd(animator);
                    } else {
                      clearAndCancel = false;

                      // If the last run used the restore listener its end is replayed; otherwise
                      // state0 is restored at once.
                      ArrayList<Animator.AnimatorListener>
                        listeners = animator.getListeners();
                      if (     listeners != null
                            && listeners.contains(aniCommandListener)) {
                        aniCommandListener.onAnimationEnd(animator);
                      } else model.setStateIndex(repeatStopState);
                    }
                    break;
                }
              }

            }
            //up
            else {
              if (state0 > state1) {
                if (isRunning) {
                  animator.removeAllListeners();
                  animator.cancel();

                  switch (model.getFeedback()) {
                    case ON: break;
                    case INVERT:

                      // INVERT jumps to state1 and schedules a return to the last state instead of
                      // to state0.
                      repeatTime = -1;
                      repeatDirection = -1;

                      clearAndCancel = false;
                      model.setStateIndex(state1);
                      repeatStopState = model.getLastStateIndex();
                      repeatStartDelay = (int)animator.getDuration() / model.getStateCount();
                      aniCommandListener.onAnimationEnd(animator);
                      break;

                    default:

                      clearAndCancel = false;

                      // Sweeps from state1 to the last state with no listener attached.
                      int from = state1;
                      state1 = model.getLastStateIndex();
                      stateIndex = -1;
                      animator.setIntValues(from, state1);
                      animator.start();
                      break;

                  }
                }
              } else if (isRunning) {

                // Rising release while running: jump to state1 and schedule the restore to state0,
                // except for ON.
                repeatTime = -1;
                repeatDirection = -1;

                switch (model.getFeedback()) {
                  case ON:
                    break;
                  default:
                    repeatStopState = state0;
                    clearAndCancel = false;

                    animator.removeAllListeners();
                    animator.cancel();
                    model.setStateIndex(state1);
                    repeatStartDelay = (int)animator.getDuration() / model.getStateCount();
                    aniCommandListener.onAnimationEnd(animator);

                    break;
                }
              }
            }
          }
        }
      }

      // Fallback for every path that did not start or schedule its own animation.
      if (clearAndCancel) {
        animator.removeAllListeners();
        animator.cancel();
        model.setStateIndex(state1);
      }
    }


    /**
     * Called to end a command; it ends a two-state repeat and drops saved channel time.
     */
    public void shutDown() {

      // drop the saved channel time once the channel is off
      if (     timeForChannelOn > -1
            && !channelManager.getChannel(model.getChannelPortCode()))  {
        timeForChannelApplied = false;
        timeForChannelOn = -1;
      }


      if (states.size() != 0) {
        // clearAnimation also empties states, so setStateIndex stops mapping values.
        clearAnimation();

        model.setWasCommandANI(false);

        switch (model.getFeedback()) {

          case ON:
          case CHANNEL:
            // ON and CHANNEL restart a full sweep from first to last state, repeating only if the
            // model auto-repeats.
            animateWithUpTime(model.getFirstStateIndex(), model.getLastStateIndex(), model.isAutoRepeat());
            break;

        }

      }

      // A saved time that animateWithUpTime already used is dropped here, so the next command uses
      // the model's own up time.
      if (timeForChannelApplied) {
        timeForChannelApplied = false;
        timeForChannelOn = -1;
      }
    }
  }

  /**
   * Returns the cached animator for the model's parent and id, creating and storing one on first
   * use.
   */
  public StateAnimator getStateAnimator(final ButtonModel model) {
    Long key = (long)model.getParent() << 32 | model.getId();
    StateAnimator stateAnimator = stateAnimators.get(key);
    if (stateAnimator == null) {
      stateAnimator = new StateAnimator(model);
      stateAnimators.put(key, stateAnimator);
    }
    return stateAnimator;
  }

}
