/*
 * Runs a retained PIN dialog for a cloud update. It hands the entered PIN to the tasks fragment,
 * then shows the update's progress as the fragment reports each stage. Every callback only changes
 * fields and then calls formatView, which copies them to the widgets while a view exists, so the
 * state outlives view recreation. A stage that starts a TP4 download registers the dialog for
 * download progress. finishUpdate or an error unregisters it and unlocks the send button.
 */
package com.weltero.tpcontrol.view.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.fragments.TasksFragment;
import com.weltero.tpcontrol.tasks.ProgressiveTask;

public final class PinDialog extends DialogFragment implements UpdateDialog,
		View.OnClickListener, ProgressiveTask.UpdateCallBack {

	/**
	 * Taken from the application context rather than the activity, so strings can be read even
	 * when no view or activity is attached.
	 */
	private final Resources resources = Application.getContext().getResources();
	private ImageView signIcon;
	
	private TextView statusView;
	private EditText pinView;
	
	private LinearLayout progressView;
	private ProgressBar progressBar;
	private TextView progressInfoView;
	private TextView remainingTimeView;
	
	private Button closeButton;
	private Button sendButton;
			
	/**
	 * Starts true so a fresh dialog can send. The update callbacks set it false while a run is in
	 * progress.
	 */
	private boolean isSendButtonEnabled = true;
	private boolean showSignIcon;
	private boolean isPinValid;
	private boolean showStatusAsError;
	private boolean areSettingsApplied;
	private boolean isTp4DownloadStarted;
	private boolean showProgressView;
	private boolean showRemainingTime;
	private boolean isContentVisible;
	
	/**
	 * Keeps the PIN given to setPin so onCreateView can put it back into a recreated view.
	 */
	private String startPin;
	
	private String status;
	private int progressValue;
	private String remainingTime;
	
	/**
	 * Does nothing while no view is attached, since the widget fields are null then. The state
	 * stays in the fields, and onCreateView applies it again later.
	 */
	private void formatView() {
		if (isContentVisible) {
			signIcon.setVisibility(showSignIcon ? View.VISIBLE : View.GONE);
			progressView.setVisibility(showProgressView ? View.VISIBLE : View.GONE);
			
			remainingTimeView.setVisibility(showRemainingTime ? View.VISIBLE : View.GONE);
			
			signIcon.setImageResource(isPinValid ? R.drawable.tick : R.drawable.cross);
			sendButton.setEnabled(isSendButtonEnabled);
			statusView.setText(status);
			// Errors are shown in opaque red and every other status in opaque green.
			statusView.setTextColor(showStatusAsError ? 0xFFFF0000 : 0xFF00FF00);
			// Linkify turns URLs in the status into links, and LinkMovementMethod lets a tap on
			// them be handled.
			Linkify.addLinks(statusView, Linkify.WEB_URLS);
			statusView.setMovementMethod(LinkMovementMethod.getInstance());
			
			progressBar.setProgress(progressValue);
			progressInfoView.setText(String.valueOf(progressValue) + "%");
			remainingTimeView.setText(remainingTime);
		}
	}
	
	/**
	 * Hides the tick or cross and clears any old status, so a new PIN starts with no leftover
	 * result.
	 */
	public void setPin(String pin) {
		startPin = pin;
		showSignIcon = false;
		status = null;
		if (isContentVisible) {
			pinView.setText(pin);
		}
		formatView();
	}
	
	public void setPinValid(boolean isValid) {
		isPinValid = isValid;
		showSignIcon = true;
		formatView();
	}
	
	/**
	 * Works only while the view exists, because pinView is null after onDestroyView.
	 */
	public void hideKeyboard() {
		if (pinView != null) {
			InputMethodManager imm = (InputMethodManager)getActivity().
                    getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(pinView.getWindowToken(), 0);
			}
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.CustomFragment);
		// The dialog can't be cancelled by back or an outside tap, so the close button is the way
		// out through dismiss. Retaining the instance keeps all the state fields across
		// configuration changes.
		setCancelable(false);
		setRetainInstance(true);
	}
	
	public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
		View fragment = inflator.inflate(R.layout.cloud_pin_dialog, container, false);
		signIcon = (ImageView) fragment.findViewById(R.id.sign);
		statusView = (TextView) fragment.findViewById(R.id.status);
		pinView = (EditText) fragment.findViewById(R.id.pin_code);
		progressView = (LinearLayout) fragment.findViewById(R.id.progress_container);
		progressBar = (ProgressBar) fragment.findViewById(R.id.progress_bar);
		progressInfoView = (TextView) fragment.findViewById(R.id.progress_info);
		remainingTimeView = (TextView) fragment.findViewById(R.id.remaining_time);
		sendButton = (Button) fragment.findViewById(R.id.send_btn);
		closeButton = (Button) fragment.findViewById(R.id.close_btn);
		closeButton.setOnClickListener(this);
		sendButton.setOnClickListener(this);
		isContentVisible = true;
		// formatView runs after isContentVisible is set, because it skips all widget updates until
		// then.
		formatView();
		pinView.setText(startPin);
		return fragment;
	}
	
	public void onDestroyView() {
		Dialog dialog = getDialog();
		// Clearing the dismiss message stops a retained dialog from being dismissed when its view
		// is torn down on a configuration change.
		if (dialog != null && getRetainInstance()) {
			dialog.setDismissMessage(null);
		}
		// Listeners and widget references are dropped so the retained fragment holds no old view.
		// isContentVisible is set false so later callbacks only update fields.
		closeButton.setOnClickListener(null);
		sendButton.setOnClickListener(null);
		signIcon = null;
		statusView = null;
		pinView = null;
		progressView = null;
		progressBar = null;
		progressInfoView = null;
		remainingTimeView = null;
		sendButton = null;
		closeButton = null;
		isContentVisible = false;
		super.onDestroyView();
	}
	
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.send_btn:
			Editable pinCode = pinView.getText();
			// An empty PIN is ignored. While a run is in progress, the button is also disabled
			// through isSendButtonEnabled.
			if (!TextUtils.isEmpty(pinCode)) {
				Application.getTasksFragment().runPinCloudUpdate(pinCode.toString());
				hideKeyboard();
			}
			break;
		case R.id.close_btn:
			dismiss();
			break;
		}
	}
	
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		Application.getTasksFragment().clearDialog();
	}
	
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		Application.getTasksFragment().clearDialog();
	}
	
	/**
	 * Estimates time left from the rate so far: total = 100 * seconds / percentage, remaining =
	 * total - seconds, in integer math. For 50% after 20000 ms, 2000/50 - 20 = 20, giving "20
	 * second(s)". For 25% after 30000 ms, 3000/25 - 30 = 90, giving "1 minute(s)". A zero
	 * percentage counts as 1, and a result of 0 gives null.
	 */
	private String timeString(int percentage, long elapsedTimeInMilliseconds) {
		String timeString = null;
		int p = percentage == 0 ? 1 : percentage;
		int seconds = (int)(elapsedTimeInMilliseconds/1000);
		int timeRmn = 100 * seconds/p - seconds;
		if (timeRmn < 0) timeRmn = 0;
		if (timeRmn <= 60) {
			if (timeRmn > 0) {
				timeString = String.format("Remaining time: %d second(s)", timeRmn);
			}
		} else {
			int min = timeRmn/60;
			timeString = String.format("Remaining time: %d minute(s)", min);
		}
		return timeString;
	}
	
	/**
	 * Ends a run. The status reports applied settings, a started TP4 download, both on two lines,
	 * or "no changes" when neither flag was set during the run.
	 */
	private void finishUpdate() {
		showProgressView = false;
		showRemainingTime = false;
		isSendButtonEnabled = true;
		showStatusAsError = false;
		
		if (areSettingsApplied || isTp4DownloadStarted) {
			status = null;
			if (areSettingsApplied) {
				status = resources.getString(R.string.new_settings_applied);
			}
			if (isTp4DownloadStarted) {
				String tp4Result = resources.getString(R.string.tpcloud_tp4_started);
				// When settings were not applied, the TP4 line stands alone; otherwise it is added
				// under the settings line.
				if (TextUtils.isEmpty(status)) {
					status = tp4Result;
				} else {
					status = status + "\n" + tp4Result;
				}
			}
		} else {
			status = resources.getString(R.string.tpcloud_no_changes);
		}
		TasksFragment tasksFragment = Application.getTasksFragment();
		// Also runs when no callback was added, for example when settings were applied without a
		// TP4 file.
		tasksFragment.removeProgressCallback(this);
		formatView();
	}

	@Override
	public void onTaskStart() {}

	@Override
	public void onStartUpdate() {
		showProgressView = true;
		showRemainingTime = false;
		isSendButtonEnabled = false;
		showStatusAsError = false;
		status = resources.getString(R.string.processing_pin);
		progressValue = 0;
		
		// Resets the result flags so finishUpdate reports only what this run did.
		isTp4DownloadStarted = false;
		areSettingsApplied = false;
		formatView();
	}

	@Override
	public void onServerChecking() {
		showProgressView = true;
		showRemainingTime = false;
		isSendButtonEnabled = false;
		showStatusAsError = false;
		status = resources.getString(R.string.checking_server);
		progressValue = 25;
		formatView();
	}

	@Override
	public void onProcessSettings() {
		showProgressView = true;
		showRemainingTime = false;
		isSendButtonEnabled = false;
		showStatusAsError = false;
		status = resources.getString(R.string.processing_tpcloud_settings);
		progressValue = 50;
		formatView();
	}

	@Override
	public void onSettingsApplied() {
		showProgressView = true;
		showRemainingTime = false;
		isSendButtonEnabled = false;
		showStatusAsError = false;
		status = resources.getString(R.string.settings_were_applied);
		progressValue = 75;
		// Records the applied settings for the summary that finishUpdate builds.
		areSettingsApplied = true;
		formatView();
	}

	@Override
	public void onApplyTp4File() {
		showProgressView = true;
		showRemainingTime = false;
		isSendButtonEnabled = false;
		showStatusAsError = false;
		status = resources.getString(R.string.processing_tpcloud_tp4);
		// Shows 100% for this stage only. Once this dialog is registered below, onProgressUpdate
		// replaces the value with the download percentage.
		progressValue = 100;
		isTp4DownloadStarted = true;
		TasksFragment tasksFragment = Application.getTasksFragment();
		tasksFragment.addProgressCallback(this);
		formatView();
	}
	
	@Override
	public void onErrorOccurred(String errorString) {
		showProgressView = false;
		showRemainingTime = false;
		isSendButtonEnabled = true;
		showStatusAsError = true;
		
		// A null or empty message, as sent by onFailed, falls back to the generic cloud update
		// error.
		if (TextUtils.isEmpty(errorString)) {
			status = resources.getString(R.string.cloud_update_error);
		} else {
			status = errorString;
		}
		
		progressValue = 100;
		TasksFragment tasksFragment = Application.getTasksFragment();
		tasksFragment.removeProgressCallback(this);
		formatView();
	}

	@Override
	public void onFinishUpdate() {
		showProgressView = true;
		showRemainingTime = true;
		isSendButtonEnabled = false;
		showStatusAsError = false;
		// When a TP4 download was started, the run isn't over yet. The dialog keeps its progress
		// view and the remaining time, and waits for onFinish or onFailed from the download task.
		if (!isTp4DownloadStarted) {
			finishUpdate();	
		}
	}

	@Override
	public void onProgressUpdate(int percentage, String strProgress, long elapsedTimeInMilliseconds) {
		// Negative percentages are skipped, leaving the last shown progress and time in place.
		if (percentage >= 0) {
			progressValue = percentage;
			remainingTime = timeString(percentage, elapsedTimeInMilliseconds);
			formatView();
		}
	}

	@Override
	public void onFinish() {
		finishUpdate();
	}

	@Override
	public void onFailed() {
		onErrorOccurred(null);
	}

}
