/*
 * Runs background work as an AsyncTask and reports to two sets of listeners: result callbacks get
 * the final result or a failure with its message, and update listeners get start, progress, finish
 * and failure events. A task is launched through start(), which records the start time before
 * execute; onPreExecute then fires onTaskStart, and subclasses' publishProgress calls arrive in
 * onProgressUpdate, which keeps the newest chunk and reports it with elapsed milliseconds.
 * Subclasses flag errors with fireOnFailed, which marks the task FAILED so onPostExecute skips
 * onFinish. Both sets are emptied when the task ends or is cancelled, and state lets late
 * listeners replay the outcome.
 */
package com.weltero.tpcontrol.tasks;

import android.os.AsyncTask;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.utils.Logger;

import java.util.HashSet;

public abstract class ProgressiveTask<Result> extends AsyncTask<Void, ProgressiveTask.ProgressChunk, Result> {

    private final HashSet<Callback<Result>> callbacks;
    private final HashSet<UpdateCallBack> updateCallbacks;
    /**
     * Newest published chunk; every progress notification, including those from
     * requestProgressStatus, reads from it.
     */
    private ProgressChunk currentProgress;
    private long startTime;
    /**
     * One of RUNNING, FINISHED or FAILED; it starts as RUNNING and decides both whether
     * onPostExecute reports a finish and what requestProgressStatus replays.
     */
    private int state;

    private static final int RUNNING = 0;
    private static final int FINISHED = 1;
    private static final int FAILED = 2;

    public interface Callback<Result> {
        // without progress, only final result
        void onFinish(Result result);

        void onFailed(Exception exception, String message);
    }

    public interface UpdateCallBack {
        // progress updates
        void onTaskStart();

        void onProgressUpdate(int percentage, String label, long timeElapsed);

        void onFinish();

        void onFailed();
    }

    public static final class ProgressChunk {
        public int percentage;
        public String value;

        public ProgressChunk(int percentage, String value) {
            this.percentage = percentage;
            this.value = value;
        }
    }

    protected ProgressiveTask() {
        callbacks = new HashSet<Callback<Result>>();
        updateCallbacks = new HashSet<UpdateCallBack>();
        // Percentage -1 and a null label until the first publishProgress; a status request made
        // before then reports exactly these.
        currentProgress = new ProgressChunk(-1, null);
        state = RUNNING;
    }

    public void addCallback(Callback<Result> callback) {
        if (callback != null) {
            callbacks.add(callback);
        }
    }

    public void addUpdateCallback(UpdateCallBack callback) {
        if (callback != null) {
            updateCallbacks.add(callback);
        }
    }

    public void addUpdateCallbacks(HashSet<UpdateCallBack> callbacks) {
        updateCallbacks.addAll(callbacks);
    }

    /**
     * Subclasses call this from doInBackground: logging happens on the calling thread, while the
     * state change and notifications are posted to the application handler. Result callbacks are
     * cleared after notifying, but update listeners stay registered until onPostExecute or
     * onCancelled empties them.
     */
    protected final void fireOnFailed(final Exception exception, final String message) {
        logFailed();
        Application.getHandler().post(new Runnable() {
            @Override
            public void run() {
                state = FAILED;
                for (Callback<Result> callback : callbacks) {
                    callback.onFailed(exception, message);
                }

                for (UpdateCallBack callback : updateCallbacks) {
                    callback.onFailed();
                }
                callbacks.clear();
            }
        });
    }

    private void logFailed() {
        Logger.v("Failed %s", getClass());
    }

    @Override
    protected void onCancelled() {
        // Cancellation empties both sets, so a failure posted afterwards notifies nobody.
        callbacks.clear();
        updateCallbacks.clear();
    }

    @Override
    protected void onPreExecute() {
        logStart();
        fireOnStart();
    }

    private void logStart() {
        Logger.v("Started %s", getClass());
    }

    private void fireOnStart() {
        for (UpdateCallBack callback : updateCallbacks) {
            callback.onTaskStart();
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        // A finish is reported only when no failure was flagged; either way both sets are emptied,
        // so listeners hear nothing more from this task.
        if (state != FAILED) {
            logFinished();
            fireOnFinish(result);
        }
        callbacks.clear();
        updateCallbacks.clear();
    }

    private void logFinished() {
        Logger.v("Finished %s", getClass());
    }

    private void fireOnFinish(Result result) {
        state = FINISHED;
        for (Callback<Result> callback : callbacks) {
            callback.onFinish(result);
        }

        for (UpdateCallBack callback : updateCallbacks) {
            callback.onFinish();
        }
    }

    @Override
    protected void onProgressUpdate(ProgressChunk... values) {
        if (values.length > 0) {
            // AsyncTask may deliver several published chunks in one call; only the newest is kept
            // and reported.
            currentProgress = values[values.length - 1];
            fireProgressUpdate();
        }
    }

    private void fireProgressUpdate() {
        // Elapsed time counts from start(); a task executed without start() keeps startTime at 0.
        long timeElapsed = System.currentTimeMillis() - startTime;
        for (UpdateCallBack callback : updateCallbacks) {
            callback.onProgressUpdate(currentProgress.percentage, currentProgress.value, timeElapsed);
        }
    }

    /**
     * Replays the current state to update listeners, for example one added mid-run: RUNNING
     * repeats the last chunk, while FINISHED and FAILED repeat onFinish or onFailed. Result
     * callbacks are not involved.
     */
    public void requestProgressStatus() {
        switch (state) {
            case RUNNING:
                fireProgressUpdate();
                break;
            case FINISHED:
                for (UpdateCallBack callback : updateCallbacks) {
                    callback.onFinish();
                }
                break;
            case FAILED:
                for (UpdateCallBack callback : updateCallbacks) {
                    callback.onFailed();
                }
                break;
        }
    }

    public void removeUpdateCallback(UpdateCallBack callback) {
        if (callback != null) {
            updateCallbacks.remove(callback);
        }
    }

    public void start() {
        // startTime is set before execute so the first progress update already measures from
        // launch.
        startTime = System.currentTimeMillis();
        execute((Void) null);
    }

}
