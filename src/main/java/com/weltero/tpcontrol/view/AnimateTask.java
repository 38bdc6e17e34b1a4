/*
 * Steps a button through its numbered visual states on a timer. Each run takes one state from an
 * iterator, sets it on the button and reschedules itself on the shared executor after the
 * iterator's per-step delay. A plain iterator walks once toward an end state; an auto-repeat
 * iterator cycles while active and then runs on to state 1. The rebuild methods retarget and
 * re-enable the same task, and the kept future lets callers cancel the pending step.
 */
package com.weltero.tpcontrol.view;

import com.weltero.tpcontrol.AppContext;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class AnimateTask implements Runnable {

    /**
     * Cleared to stop the chain: run then does nothing and does not reschedule.
     */
    boolean enable = true;
    AnimationStateIterator iterator;
    private AbstractButton button = null;
    private ScheduledFuture<?> scheduledFuture;

    /**
     * currentState is the last state handed to the button, and time is the delay in milliseconds
     * passed to schedule between steps.
     */
    abstract class AnimationStateIterator {

        int currentState;

        public int startState;

        public int endState;

        long time;

        protected abstract int getNextState();

        public abstract boolean hasNext();

        public int nextState() {
            currentState = getNextState();
            return currentState;
        }

        public abstract long nextTime();

        public abstract int getBreakState();

        public abstract void rebuild(boolean isDown, int startState, int t);

        public abstract void rebuild(int up, int down, long time);
    }

    /**
     * used as default
     */
    private class PlainIterator extends AnimationStateIterator {

        private boolean forward;

        private PlainIterator(int start, int end) {
            rebuild(false, start, end);
        }

        private PlainIterator(int start, int end, long time) {
            rebuild(start, end, time);
        }

        @Override
        public long nextTime() {
            return time;
        }

        @Override
        public boolean hasNext() {
            // Stops on reaching endState, so a walk from 3 to 1 yields 2 then 1; with start equal
            // to end nothing is yielded.
            if(forward) {
                return currentState < endState;
            }
            return currentState > endState;
        }

        @Override
        protected int getNextState() {
            return forward ? currentState + 1 : currentState - 1;
        }

        @Override
        public int getBreakState() {
            return endState;
        }

        /**
         * isDown is unused; direction comes from start versus target. The model's up or down time
         * is spread over all states, e.g. time 5 and 10 states give 5 * 100 / 10 = 50 ms.
         */
        @Override
        public void rebuild(boolean isDown, int startState, int t) {
            this.currentState = startState;
            this.endState = t;
            this.startState = startState;
            forward = startState < t;
            this.time = (forward ?
                    button.getXMLModel().getAnimTimeUp() :
                    button.getXMLModel().getAnimTimeDown())
                    * 100 /
                    button.getXMLModel().getStateCount();
        }

        @Override
        public void rebuild(int up, int down, long time) {
            // Sets direction first, then spreads the given time over the real distance, e.g. 1 to
            // 5 with time 8 gives 800 / 4 = 200 ms. Equal up and down throw here, and the
            // model-based delay is kept.
            rebuild(false, up, down);
            try {
                this.time = time * 100 / (forward ? down - up :
                        up - down);
            } catch (ArithmeticException ignored) {
            }
        }
    }

    private class AutoRepeatIterator extends AnimationStateIterator {

        private boolean active = true;

        private AutoRepeatIterator(boolean active) {
            rebuild(active, 0, 0);

        }

        @Override
        public boolean hasNext() {
            // While active it repeats forever; once deactivated it keeps cycling until it lands on
            // state 1.
            return active || currentState != 1;
        }

        @Override
        protected int getNextState() {
            int newState = currentState + 1;
            // After the last state it wraps to 1, e.g. with 4 states: 3, 4, 1, 2.
            if(newState > endState) {
                newState = 1;
            }
            return newState;
        }

        @Override
        public long nextTime() {
            return time;
        }

        @Override
        public int getBreakState() {
            return 1;
        }

        @Override
        public void rebuild(boolean isDown, int startState, int t) {
            // Starts from the button's current state, so a restart continues the cycle instead of
            // jumping; the t argument is ignored.
            this.currentState = button.getCurrentStateIndex();
            endState = button.getXMLModel().getStateCount();
            this.startState = startState;
            // The up time is spread over the stateCount - 1 steps of one pass, e.g. time 9 with 4
            // states gives round(900 / 3) = 300 ms.
            time = Math.round(button.getXMLModel().getAnimTimeUp() * 100f /
                    (button.getXMLModel().getStateCount() - 1));
            this.active = isDown;
        }

        /**
         * No-op; AnimateTask.rebuild(int, int, int) swaps in a plain iterator instead.
         */
        @Override
        public void rebuild(int up, int down, long time) {
        }
    }

    public AnimateTask(AbstractButton button, boolean isActive) {
        // Assigned first because both iterators read the button's model while being built.
        this.button = button;
        // Active animates up to the last state, inactive back down to state 1.
        iterator = button.getXMLModel().isAutoRepeat() ?
                new AutoRepeatIterator(isActive) :
                new PlainIterator(button.getCurrentStateIndex(), isActive ? button.getXMLModel().getStateCount() : 1);
    }

    public AnimateTask(AbstractButton button, int up, int down, int time) {
        this.button = button;
        iterator = new PlainIterator(up, down, time);
    }

    /**
     * Leaves button and iterator null, so the base run and getNextTime would fail;
     * BlinkAnimateTask uses it with its own run.
     */
    public AnimateTask() {
    }

    public void rebuild(boolean isActive) {
        if(iterator instanceof AutoRepeatIterator) {
            //just restart iterator
            iterator.rebuild(isActive, 0, 0);
        }
        else {
            iterator.rebuild(isActive, button.getCurrentStateIndex(),
                    isActive ? button.getXMLModel().getStateCount() : 1);
        }
        // Re-enables a stopped task but does not schedule it; scheduling is left to the caller.
        enable = true;
    }

    public void rebuild(int up, int down, int time) {
        if(iterator instanceof AutoRepeatIterator) {
            iterator = new PlainIterator(up, down, time);
        }
        else {
            iterator.rebuild(up, down, time);
        }
        enable = true;
    }

    @Override
    public void run() {
        if(enable) {
            if(iterator.hasNext()) {
                int state = iterator.nextState();
                button.setCurrentState(state);

                ScheduledThreadPoolExecutor sheduled = AppContext.getsSheduled();
                if(sheduled != null) {
                    // Each step schedules the next; with no executor the chain ends after this
                    // step.
                    scheduledFuture = sheduled.schedule(this, iterator.nextTime(), TimeUnit.MILLISECONDS);
                }

            }
            else if (iterator.startState == iterator.endState && button.getCurrentStateIndex() != iterator.endState)
            {
                // A plain iterator whose start equals its end yields no steps, so the button is
                // set to that state directly if it differs.
                button.setCurrentState(iterator.endState);
            }
        }
    }

    public long getNextTime() {
        return iterator.nextTime();
    }

    public void schedule() {
        ScheduledThreadPoolExecutor sheduled = AppContext.getsSheduled();
        if(sheduled != null) {
            scheduledFuture = sheduled.schedule(this, getNextTime(),
                    TimeUnit.MILLISECONDS);
        }
    }

    public ScheduledFuture<?> getScheduledFuture() {
        return scheduledFuture;
    }
}
