/*
 * Drives one shared blink cycle for all registered buttons: every PERIOD milliseconds it flips a
 * channel between 1 and 2 and pushes it to each button. The first button added starts the timer.
 * The loop stops itself once the list is empty. clear discards the singleton, so the period is
 * read again from the project.
 */
package com.weltero.tpcontrol.view;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.xml.prj.Project;

import java.util.ArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BlinkAnimateTask extends AnimateTask {
    private static volatile BlinkAnimateTask instance = null;
    /**
     * Project blink rate times 100, in milliseconds; it stays at its last value, 0 at first, if no
     * project is loaded, and addButton never starts the timer while it is 1 or less.
     */
    private static int PERIOD = 0;
    /**
     * Static, so it is shared across instances; true while a run is pending.
     */
    private static boolean enable = false;
    private static final ArrayList<AbstractButton> blinkButtons = new ArrayList<>();

    private int blinkChannell = 1;

    public static BlinkAnimateTask getInstance() {
        if(instance == null) {
            synchronized (BlinkAnimateTask.class) {
                if(instance == null) {
                    Project project = AppContext.getsProject();
                    if(project != null) {
                        PERIOD = project.getFeedbackBlinkRate() * 100;
                    }
                    instance = new BlinkAnimateTask();
                }
            }
        }
        return instance;
    }

    public void addButton(AbstractButton button) {
        synchronized (blinkButtons) {
            ScheduledThreadPoolExecutor sheduled = AppContext.getsSheduled();
            if(sheduled != null) {
                blinkButtons.add(button);
                // Only the first button after an idle period schedules a run; later ones join the
                // running cycle.
                if (!enable && PERIOD > 1) {
                    enable = true;
                    sheduled.schedule(this, PERIOD, TimeUnit.MILLISECONDS);
                }
            }
        }
    }

    public void removeButton(AbstractButton button) {
        synchronized (blinkButtons) {
            // Removes one occurrence only, so a button added twice keeps blinking.
            blinkButtons.remove(button);
        }
    }

    public static void clear() {
        synchronized (blinkButtons) {
            blinkButtons.clear();
            // Dropping the instance makes the next getInstance re-read PERIOD. A run still queued
            // on the old instance finds it is no longer the current instance and stops.
            instance = null;
            enable = false;
        }
    }

    @Override
    public void run() {
        boolean again;
        synchronized (blinkButtons) {
            if(this != instance) {
                return;
            }
            enable = !blinkButtons.isEmpty();
            again = enable;
            if(enable) {
                blinkChannell = 3 - blinkChannell; //swap 1 <-> 2
                for(AbstractButton button : blinkButtons) {
                    if(button instanceof GeneralButton) {
                        button.setCurrentState(blinkChannell);
                    }
                    else {
                        button.startDefaultAnimation(blinkChannell == 2);
                    }
                }
            }
        }
        // Rescheduled outside the lock so the list is not held while queuing.
        if(again) {
            ScheduledThreadPoolExecutor sheduled = AppContext.getsSheduled();
            if(sheduled != null) {
                sheduled.schedule(this, PERIOD, TimeUnit.MILLISECONDS);
            }
        }
    }
}
