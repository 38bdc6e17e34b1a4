package com.weltero.tpcontrol.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.List;

/**
 * Timer that follows the system clock ticks and fires an event to every
 * listener with the new time
 */
public class ClockTimer {

	public interface Listener {
		/**
		 * This function is called each time the time is updated.
		 */
		void onTimeChanged(Time time);
	}

	Context context;
	Time calendar;
	List<Listener> listeners = new ArrayList<Listener>();

	/**
	 * The Time object starts unset and only gets a real value once the clock is started.
	 */
	public ClockTimer(Context context) {
		this.context = context;
		calendar = new Time();
	}

	/**
	 * The first listener starts the clock. Later listeners are fired at once with the last tick's
	 * time, which can be up to a minute old.
	 */
	public void addListener(Listener listener) {
		// Start clock system if needed
		if (listeners.isEmpty()) {
			startClock();
		}

		// Add listener to notify the time changes
		listeners.add(listener);

		// Fire the listener directly after added
		listener.onTimeChanged(calendar);
	}

	/**
	 * The receiver is unregistered as soon as the list becomes empty.
	 */
	public void removeListener(Listener listener) {
		listeners.remove(listener);

		if (listeners.isEmpty()) {
			stopClock();
		}
	}

	/**
	 * Start clock
	 */
	public void startClock() {
		// Receive tick notifications from the system
		IntentFilter localIntentFilter = new IntentFilter();
		// TIME_TICK arrives once a minute and only reaches receivers registered in code.
		localIntentFilter.addAction("android.intent.action.TIME_TICK");

		// Force accurate hours on start
		onTimeChanged();
		context.registerReceiver(receiver, localIntentFilter);
	}

	/**
	 * Stop system clock
	 */
	public void stopClock() {
		context.unregisterReceiver(receiver);
	}

	/**
	 * Inform listeners about new time settings
	 */
	protected void fireTimeChanged() {
		for (Listener l : listeners) {
			// Every listener gets the same Time instance, and it is overwritten on each tick. A
			// listener must copy it to keep a value.
			l.onTimeChanged(calendar);
		}
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver() {

		/**
		 * This is called on every system time tick.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			onTimeChanged();
		}
	};

	/**
	 * Notify all listeners about system time changed
	 */
	private void onTimeChanged() {
		calendar.setToNow();
		fireTimeChanged();
	}
}
