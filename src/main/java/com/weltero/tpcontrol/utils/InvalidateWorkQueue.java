/*
 * Runs queued Runnables on a fixed pool of five worker threads, in the order they were added. The
 * shared instance is built lazily with double-checked locking on AppContext.class, and building it
 * starts all workers. execute appends a task and wakes one waiting worker, which removes the task
 * under the queue lock and runs it after releasing the lock.
 */
package com.weltero.tpcontrol.utils;

import com.weltero.tpcontrol.AppContext;

import java.util.LinkedList;

public class InvalidateWorkQueue {

    /**
     * Volatile so the unlocked first check in getInstance sees a fully built instance.
     */
    private static volatile InvalidateWorkQueue instance = null;
    private final int nThreads;
    private final PoolWorker[] threads;
    private final LinkedList queue;

    private InvalidateWorkQueue() {
        nThreads = 5;
        queue = new LinkedList();
        threads = new PoolWorker[nThreads];
        for (int i = 0; i < nThreads; i++) {
            threads[i] = new PoolWorker();
            threads[i].start();
        }
    }

    /**
     * @return Global instance of this class
     */
    public static InvalidateWorkQueue getInstance() {
        if (instance == null) {
            synchronized (AppContext.class) {
                if (instance == null) {
                    instance = new InvalidateWorkQueue();
                }
            }
        }
        return instance;
    }

    /**
     * Queues a new <code>Runnable</code> for execution
     * @param r The <code>Runnable</code> to execute
     */
    public void execute(final Runnable r) {
        synchronized (queue) {
            queue.addLast(r);
            queue.notify();
        }
    }

    /**
     * Clears all pending tasks.
     */
    public void clear() {
        // Only forgets the instance and drops pending tasks; the started workers keep waiting on
        // this queue, and the next getInstance builds a new pool.
        instance = null;
        synchronized (queue) {
            queue.clear();
        }
    }

    private class PoolWorker extends Thread {

        @Override
        public void run() {
            Runnable r;
            while (true) {
                synchronized (queue) {
                    // Rechecked in a loop because another worker may take the task first.
                    // Interruptions are swallowed, so a worker never leaves this loop.
                    while (queue.isEmpty()) {
                        try {
                            queue.wait();
                        } catch (final InterruptedException ignored) {
                            // Ignore interruptions
                        }
                    }
                    r = (Runnable) queue.removeFirst();
                }
                // If we don't catch RuntimeException, the pool could leak threads
                try {
                    r.run();
                } catch (final RuntimeException e) {
                    Logger.d(e.toString());
                }
            }
        }
    }
}
