/*
 * Loading screen with status text, licence name, optional trial-days text and a progress bar. It
 * fetches TasksFragment by tag in onCreate. Between onResume and onPause it is registered as that
 * fragment's progress callback. The cancel button forwards to tasksFragment.cancel(). After the
 * first layout it sizes the bar once relative to the tablet image.
 */
package com.weltero.tpcontrol.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.tasks.ProgressiveTask;
import com.weltero.tpcontrol.tp4.manager.Lic;

public final class ProgressFragment extends Fragment implements 
		ProgressiveTask.UpdateCallBack, 
		View.OnClickListener,
		View.OnLayoutChangeListener
{
	private View layout;
	private ImageView imageView;
	private ProgressBar progressIndicator;
	/**
	 * Set in onCreate and used by every later lifecycle method, so a fragment tagged
	 * TASKS_FRAGMENT_TAG is expected to exist by then.
	 */
	private TasksFragment tasksFragment;

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Retrieve tasks fragment
		tasksFragment = (TasksFragment) getFragmentManager().findFragmentByTag("TASKS_FRAGMENT_TAG");
	}

	@Override
	public View onCreateView(
			final LayoutInflater inflater, 
			final ViewGroup container, 
			final Bundle savedInstanceState)
	{
		layout = inflater.inflate(R.layout.progress_fragment, container, false);
		layout.addOnLayoutChangeListener(this);
		
		imageView = (ImageView) layout.findViewById(R.id.tpc_ipad);
		progressIndicator = (ProgressBar) layout.findViewById(R.id.indicator);
		TextView statusText = (TextView) layout.findViewById(R.id.status_text);
		TextView licenceName = (TextView) layout.findViewById(R.id.licence_name);
		TextView infoText = (TextView) layout.findViewById(R.id.info_text);
		Button cancelButton = (Button) layout.findViewById(R.id.cancel);

		Lic lic = Lic.create();
		String licenceString = lic.name;

		// Configure UI accordig to tasks fragment state
		cancelButton.setVisibility(tasksFragment.isTaskCancellable() ? View.VISIBLE : View.GONE);
		cancelButton.setOnClickListener(this); 
		statusText.setText(tasksFragment.getStatus());
		licenceName.setText(licenceString);
		// A maximum of 100 lets the percentages from onProgressUpdate map straight onto the bar.
		progressIndicator.setMax(100);

		// Show or not trial licence info
		if (lic.indicator > 0)
		{
			String trialText = getString(R.string.trial_days_remains, lic.indicator);
			infoText.setText(trialText);
		}

		return layout;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		tasksFragment = null;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Paired with addProgressCallback in onResume, so updates reach this fragment only while
		// it is resumed.
		tasksFragment.removeProgressCallback(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The callback is registered before requestProgress, so any immediate report reaches this
		// fragment.
		tasksFragment.addProgressCallback(this);
		tasksFragment.requestProgress();
	}

	@Override
	public void onProgressUpdate(
			int percentage, 
			String description, 
			long opSpeed)
	{
		if (percentage == -1) // Indeterminate progress
		{
			progressIndicator.setIndeterminate(true);
		}
		else
		{
			// Leaving indeterminate mode first makes the bar display the given percentage.
			progressIndicator.setIndeterminate(false);
			progressIndicator.setProgress(percentage);
		}
	}

	/**
	 * Finish, failure and task start need no handling in this fragment.
	 */
	@Override
	public void onFinish()
	{

	}

	@Override
	public void onFailed()
	{

	}

	@Override
	public void onTaskStart()
	{

	}

	@Override
	public void onClick(final View v)
	{
		// Only the cancel button registers this listener, so any click here means cancel.
		tasksFragment.cancel();
	}

	@Override
	public void onLayoutChange(
			final View v, 
			final int left, 
			final int top, 
			final int right, 
			final int bottom, 
			final int oldLeft, 
			final int oldTop, 
			final int oldRight, 
			final int oldBottom)
	{
		// If layout was changed - calculate progress indicator size relative to tablet image
		float scale = getResources().getDisplayMetrics().density;
		// The width threshold is 496dp. At density 2.0 that is 992 px: a 1000 px image gives a 720
		// px bar (360dp), and an 800 px image gives 560 px (70%).
		int dp = (int) (496 * scale + 0.5f);
		int width = imageView.getWidth();
		width = width >= dp ? (int) (360 * scale + 0.5f) : (int) (width * 0.70f);

		// Removing the listener limits the resize to the first layout pass.
		layout.removeOnLayoutChangeListener(this); // Remove original listener
		// The height stays as the layout defined it; only the width changes.
		progressIndicator.setLayoutParams(new LinearLayout.LayoutParams(width,  progressIndicator.getLayoutParams().height));
	}
}
