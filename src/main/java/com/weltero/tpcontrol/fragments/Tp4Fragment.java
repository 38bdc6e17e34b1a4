/*
 * Hosts the player's view: it creates a Tp4Layout and hands it, with the MainActivity, to the
 * Tp4Player owned by TasksFragment. It then forwards lifecycle steps to the player: resume
 * activates the UI, pause deactivates it, view destruction detaches it, and a configuration change
 * makes it apply the new configuration. Each forwarding step is skipped when no player exists yet.
 */
package com.weltero.tpcontrol.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.activities.MainActivity;
import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.view.Tp4Layout;
import com.weltero.tpcontrol.utils.Logger;

public final class Tp4Fragment extends Fragment
{
	private MainActivity activity;
	private Tp4Layout layout;

	@Override
	public void onAttach(final Activity activity)
	{
		Logger.i("Activity %s attached", activity.getClass().getCanonicalName());
		super.onAttach(activity);
		// The cast requires the host to be MainActivity; attachUi later receives this reference.
		this.activity = (MainActivity) activity;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		Tp4Player player = Application.getTasksFragment().getTp4Player();
		if (player != null)
		{
			player.applyNewConfiguration();
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Logger.i("Create Tp4Fragment");
	}

	@Override
	public View onCreateView(
			final LayoutInflater inflater, 
			final ViewGroup container, 
			final Bundle savedInstanceState)
	{
		Logger.i("Create view Tp4Fragment");

		// A fresh layout is built on every view creation, using the application context.
		layout = new Tp4Layout(Application.getContext());
		Tp4Player player = Application.getTasksFragment().getTp4Player();
		if (player != null)
		{
			// Without a player the layout is returned empty, and nothing in this class attaches it
			// afterwards.
			player.attachUi(layout, activity);
		}

		return layout;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Tp4Player player = Application.getTasksFragment().getTp4Player();
		if (player != null)
		{
			player.activateUi();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		Tp4Player player = Application.getTasksFragment().getTp4Player();
		if (player != null)
		{
			player.deactivateUi();
		}
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		Tp4Player player = Application.getTasksFragment().getTp4Player();
		if (player != null)
		{
			player.detachUi();
		}
		// Dropped after detachUi so the fragment does not hold the old layout beyond its view's
		// lifetime.
		layout = null;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		if (activity != null)
		{
			Logger.i("Activity %s detached", activity);
			activity = null;
		}
	}
}
