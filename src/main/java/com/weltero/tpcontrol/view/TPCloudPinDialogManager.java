/*
 * Keeps at most one TPCloud PIN dialog in a static field, and other code drives the dialog through
 * it. showDialog builds and shows the dialog on the AppContext handler. The setters post their UI
 * change to the same handler and check the field again when the task runs, since the dialog may
 * have been dismissed in between. dismissDialog, getStatus, isShowing, isProcessRunning and
 * hideKeyboard act at once on the calling thread.
 */
package com.weltero.tpcontrol.view;

import android.content.Context;
import android.os.IBinder;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.pushnotification.ExecutePushCommand;
import com.weltero.tpcontrol.utils.Logger;

public class TPCloudPinDialogManager {

	private static TPCloudPinDialogManager instance;
	/**
	 * Static and shared by every caller; it is set only in showDialog's posted task and cleared by
	 * dismissDialog.
	 */
	private static TPCloudPinDialog mDialog;
	public static final String NETWORK_ERROR_MESSAGE = "Network Error - An Internet connection is required to use TPCloud PIN.";
	public static final String NETWORK_TIMEOUT_ERROR_MESSAGE = "Timeout - TPControl can not connect to the TPCloud server.";
	
	private TPCloudPinDialogManager() {

	}

	public static TPCloudPinDialogManager getInstance() {
		if (instance == null) {
			synchronized (TPCloudPinDialogManager.class) {
				if (instance == null) {
					instance = new TPCloudPinDialogManager();
				}
			}
		}
		return instance;
	}

	public void showDialog(final String pin, final boolean startProcess, final boolean hideKeyboard) {

		// The old dialog is dismissed at once and again inside the task, since a task posted
		// earlier may have made a new dialog before this one runs.
		dismissDialog();
		
		final AppContext appContext = AppContext.getInstance();
		if (appContext != null) {

			appContext.getHandler().post(new Runnable() {

				public void run() {
					
					dismissDialog();
					mDialog = new TPCloudPinDialog(appContext.getContext());
					mDialog.show();
					// The PIN is set before startProcess so the simulated Send tap reads it; the
					// views exist once the constructor has set the layout.
					mDialog.setPin(pin);
					
					if (startProcess) {
						mDialog.startProcess();
					}
					
					if (hideKeyboard) {
						hideKeyboard();
					}
				}
			});
		}

		// close all push notification dialogs
		ExecutePushCommand.dismissAllPushDialogs();
	}

	public void dismissDialog() {
		if (mDialog != null) {
			mDialog.dismiss();
			// Clearing the field makes every later posted task and getter treat the dialog as
			// gone.
			mDialog = null;
		}
	}

	public void setStatus(final String status, final boolean isSuccess) {

		final AppContext appContext = AppContext.getInstance();
		if (mDialog != null && appContext != null) {
			Logger.d("Set status: %s, isSuccess: ", status, String.valueOf(isSuccess));
			appContext.getHandler().post(new Runnable() {
				
				public void run() {
					if (mDialog == null) return;
					mDialog.setStatus(status, isSuccess);
				}
			});
		}
	}
	
	
	public String getStatus()
	{
		String status = "";
		
		if (mDialog != null) {
			status = mDialog.getStatus();
		}
		
		return status;
	}
	
	
	public void setSign(final boolean isSuccess)
	{
		final AppContext appContext = AppContext.getInstance();
		if (mDialog != null && appContext != null) {
	
			appContext.getHandler().post(new Runnable() {
				
				public void run() {
					
					if (mDialog == null) return;
					if (isSuccess) {
						mDialog.setSuccessSign();
					} else {
						mDialog.setFailSign();
					}
				}
			});
		}
	}
	
	
	public void setProgress(final int progress) {

		// Unlike the other setters, this checks the dialog before fetching AppContext; either way,
		// nothing is posted when no dialog exists.
		if (mDialog == null) {
			return;
		}

		final AppContext appContext = AppContext.getInstance();
		if (appContext != null) {

			appContext.getHandler().post(new Runnable() {

				public void run() {
					if (mDialog == null) return;
					mDialog.setProgress(progress);
				}
			});
		}
	}

	public boolean isShowing() {
		boolean res = false;
		
		if (mDialog != null) {
			res = mDialog.isShowing();
		}

		return res;
	}
	
	public void enableSendButton()
	{
		final AppContext appContext = AppContext.getInstance();
		if (mDialog != null && appContext != null) {
			
			appContext.getHandler().post(new Runnable() {
				
				public void run()
				{
					if (mDialog == null) return;
					mDialog.enableSendButton();
				}
			});
		}
	}
	
	
	public boolean isProcessRunning()
	{
		boolean res = false;
		
		if (mDialog != null) {
			res = mDialog.isProcessRunning();
		}
		
		return res;
	}
	
	
	public void setPINAndStartProcess(final String pin)
	{
		final AppContext appContext = AppContext.getInstance();
		if (mDialog != null && appContext != null) {
			
			appContext.getHandler().post(new Runnable() {
				
				public void run()
				{
					if (mDialog == null) return;
					// Runs inside the task, so the keyboard is hidden on the handler thread before
					// the simulated Send tap.
					hideKeyboard();
					mDialog.setPin(pin);
					mDialog.startProcess();
				}
			});
		}
	}
	
	
	public void setPIN(final String pin)
	{
		
		final AppContext appContext = AppContext.getInstance();
		if (mDialog != null && appContext != null) {
			
			appContext.getHandler().post(new Runnable() {
				
				public void run()
				{
					if (mDialog == null) return;
					mDialog.setPin(pin);
				}
			});
		}
	}
	
	
	public void startProcess()
	{
		final AppContext appContext = AppContext.getInstance();
		if (mDialog != null && appContext != null) {
			
			appContext.getHandler().post(new Runnable() {
				
				public void run()
				{
					if (mDialog == null) return;
					mDialog.startProcess();
				}
			});
		}
	}

	/**
	 * Uses two steps: the soft input mode keeps the keyboard hidden when the dialog window gets
	 * focus, and hideSoftInputFromWindow closes a keyboard already open for the PIN field.
	 */
	public void hideKeyboard() {
		if (mDialog != null) 	
		{
			mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
		
		final AppContext appContext = AppContext.getInstance();
		if (appContext != null && mDialog != null) {
			
			InputMethodManager imm = (InputMethodManager) appContext.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			IBinder binderToken = mDialog.getPINToken(); 
			
			// Without a window token, for example when the PIN field is missing, the keyboard is
			// left as it is.
			if (binderToken != null && imm != null) {
				imm.hideSoftInputFromWindow(binderToken, 0);
			}
		}
	}

	public void setElapsedTime(final String message)
	{
		final AppContext appContext = AppContext.getInstance();
		if (mDialog != null && appContext != null) {
			
			appContext.getHandler().post(new Runnable() {
				
				public void run()
				{
					if (mDialog == null) return;
					mDialog.setElapsedTime(message);
				}
			});
		}
	}
	
	
	public void hideElapsedTime()
	{
		final AppContext appContext = AppContext.getInstance();
		if (mDialog != null && appContext != null) {
			
			appContext.getHandler().post(new Runnable() {
				
				public void run()
				{
					if (mDialog == null) return;
					mDialog.hideElapsedTime();
				}
			});
		}
	}


}
