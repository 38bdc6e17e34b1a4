package com.weltero.tpcontrol.tp4.manager;

import android.content.Context;
import android.os.Handler;

import com.weltero.tpcontrol.tp4.controller.GeneralButtonController;
import com.weltero.tpcontrol.tp4.model.Tp4Project;

import java.util.ArrayList;

/**
 * Agent v TP4 se stara o blikani pripojenych tlacitek.
 * V intervalu danem rychlosti blikani projektu preklapi stav on/off.
 */
public final class BlinkManager implements Manager {

	/** Fronta tlacitek pripojenych k agentovi. */
	private final ArrayList<GeneralButtonController> managedButtons = new ArrayList<GeneralButtonController> ();
	/** Priznak, ze animace bezi. */
	private boolean isRunning = false;

	/** Priznak stav blikace ikony aktivni = true, jinak = false.*/
	private boolean channelValue = false;
	private final Handler handler;

	/** Hlavni cyklus, zabezpecujici blikajici animaci. */
	private Runnable mainAnimator = new Runnable() {
		@Override
		public void run() {
			// The loop ends itself once no buttons remain. Clearing isRunning lets the next attach
			// start it again.
			if (managedButtons.isEmpty()) {
				isRunning = false;
				return;
			}

			isRunning = true;
			channelValue = !channelValue;

			for (int ix = 0; ix < managedButtons.size(); ix++) {
				managedButtons.get(ix).executeBlink(channelValue);
			}

			handler.postDelayed(this, period);
		}
	};
	private final int period;

	public BlinkManager(Tp4Project project, Handler handler) {
        this.handler = handler;
        // Blink rate times 100 gives the delay in milliseconds, e.g. rate 5 gives 500 ms.
        period = project.feedbackBlinkRate * 100;
	}

	@Override
	public void start(Context context) {
		startAnimation();
	}

	/**
	 * Zastaveni agenta.
	 */
	@Override
	public void stop () {
		// The already posted callback is not cancelled. It stops on its next tick because the list
		// is empty.
		managedButtons.clear();
	}

	/**
	 * Pripojeni tlacitka k agentovi.
	 */
	public void attach (GeneralButtonController button) {
		if (! managedButtons.contains(button)) {
			managedButtons.add(button);
			startAnimation();
		}
	}

	private void startAnimation() {
		// A rate of 0 gives period 0, so blinking never starts.
		if (!isRunning && period > 10) {
			mainAnimator.run();
		}
	}

	/**
	 * Odpojeni tlacitka od agenta.
	 */
	public void detach (GeneralButtonController button) {
		if (managedButtons.contains(button)) {
			managedButtons.remove(button);
		}
	}

}
