/*
 * Lazily created singleton wait dialog without a title bar that counts nested show requests. The
 * first showAlert posts a show to the app handler, and hideAlert posts a cancel once the count
 * returns to zero. close and destroy reset the count. destroy also dismisses and drops the
 * instance, so the next getInstance builds a new one with a fresh count.
 */
package com.weltero.tpcontrol.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.R;

public class WaitAlert extends Dialog {
	/**
	 * volatile for the double-checked creation in getInstance.
	 */
	private static volatile WaitAlert instance = null;
	private static int counter = 0;

	public WaitAlert(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setContentView(R.layout.waitalert);
	}

	public void destroy() {
		if (instance != null) {
			instance.dismiss();
			instance = null;
		}
		counter = 0;
	}
	
	public void close() {
		if (isShowing()) {
			instance.cancel();
		}
		counter = 0;
	}

	public synchronized void showAlert() {
		// Later callers only count. If the instance exists but is not showing, the increment is
		// kept and show is posted again.
		if (counter++ > 0) {
			if (instance == null || instance.isShowing()) {
				return;
			}
		}

		AppContext.getInstance().getHandler().post(new Runnable() {
			@Override
			public void run() {
				try {
					if (!instance.isShowing()) {
						instance.show();
					}
				} catch (RuntimeException ex) {
					ex.printStackTrace();
				}
			}
		});
		try {
			// Blocks the calling thread for 100 ms after posting the show.
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public synchronized void hideAlert() {
		// The counter > 0 guard keeps surplus hides from driving the count negative. For example,
		// two shows followed by three hides cancel the dialog on the second hide, and the third
		// hide does nothing.
		if (counter > 0 && --counter == 0) {
			AppContext.getInstance().getHandler().post(new Runnable() {
				@Override
				public void run() {
					if (instance != null && instance.isShowing()) {
						instance.cancel();
					}
				}
			});
		}
	}

	public static WaitAlert getInstance() {
		if (instance == null) {
			synchronized (WaitAlert.class) {
				if (instance == null) {
					counter = 0;
					instance = new WaitAlert(AppContext.getInstance()
							.getContext());
				}
			}
		}
		return instance;
	}
}
