/*
 * Finishes itself about five milliseconds after creation, from a background thread; onDestroy
 * interrupts that thread, and an interrupt during the sleep only prints a stack trace instead of
 * finishing.
 */
package com.weltero.tpcontrol.activities.lockout;

import android.app.Activity;
import android.os.Bundle;

public class HomeTwo extends Activity
{
	private Thread background;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		background = new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(5);
					finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		background.setPriority(3);
		background.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Thread dummy = background;
		background = null;
		dummy.interrupt();
	}
}
