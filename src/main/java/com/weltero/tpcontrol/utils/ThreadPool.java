/*
 * Runs submitted tasks on worker threads that all take from one shared unbounded queue. The
 * constructor starts two workers, setThreadSize adds workers or flags them to stop, and destroy
 * flags and interrupts the running ones. A flagged worker leaves its loop once its current task
 * ends.
 */
package com.weltero.tpcontrol.utils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ThreadPool {

	private ThreadPool instance = null;

	private BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<Runnable>();

	private int threadSize = 2;

	private final List<Worker> workers = new LinkedList<Worker>();

	/**
	 * Only increases, so each worker name gets a new number.
	 */
	private int threadNumber = 0;

	public ThreadPool() {
		for (int i = 0; i < threadSize; i++) {
			Worker worker = new Worker("ThreadPool#" + (threadNumber++));
			worker.start();
			workers.add(worker);
		}
	}

	public int getThreadSize() {
		return threadSize;
	}

	public synchronized void setThreadSize(int threadSize) {
		if (threadSize > 0 && threadSize != this.threadSize) {
			if (threadSize > this.threadSize) {
				for (int i = this.threadSize; i < threadSize; i++) {
					Worker worker = new Worker("ThreadPool#" + (threadNumber++));
					worker.start();
					synchronized (workers) {
						workers.add(worker);
					}
				}
				this.threadSize = threadSize;
			} else {
				synchronized (workers) {
					Iterator<Worker> iterator = workers.iterator();

					// Workers not running (not yet started or already ended) are dropped from the
					// list. Running ones are flagged and counted down until the new size is
					// reached.
					while (iterator.hasNext() && threadSize < this.threadSize) {
						Worker worker = iterator.next();
						if (!worker.active) {
							iterator.remove();
						} else {
							worker.enable = false;
							this.threadSize--;
						}
					}
				}
			}
		}
	}

	/**
	 * A flagged worker checks enable only after a task finishes. Flagged workers are also
	 * interrupted, so one blocked in take() exits without running another task.
	 */
	public void destroy() {
		synchronized (workers) {
			Iterator<Worker> iterator = workers.iterator();

			while (iterator.hasNext()) {
				Worker worker = iterator.next();
				if (!worker.active) {
					iterator.remove();
				} else {
					worker.enable = false;
				}
			}

			for (Worker worker : workers) {
				if (worker.active) {
					worker.interrupt();
				}
			}
		}
	}

	public void execute(Runnable runnable) {
		try {
			// The queue has no capacity limit, so put returns at once. Only an interrupt of the
			// calling thread lands here, and it is rethrown unchecked.
			tasks.put(runnable);
		} catch (InterruptedException ex) {
			throw new RuntimeException(ex);
		}
	}

	public ThreadPool getInstance() {
		if (instance == null) {
			synchronized (ThreadPool.class) {
				if (instance == null) {
					instance = new ThreadPool();
				}
			}
		}

		return instance;
	}

	private class Worker extends Thread {

		private volatile boolean enable = true;
		private volatile boolean active = false;

		public Worker(String threadName) {
			super(threadName);
		}

		@Override
		public void run() {
			Runnable task;
			active = true;

			try {
				// A task that throws ends this worker, and finally still clears active.
				do {
					task = tasks.take();
					task.run();
				} while (enable);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				active = false;
			}
		}
	}
}
