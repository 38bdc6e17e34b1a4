package com.weltero.tpcontrol.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltero.tpcontrol.R;

/**
 * Shown by TasksFragment in the main container when the project cannot be loaded. The message is
 * kept in the arguments, so a re-created fragment shows it too.
 */
public final class ErrorFragment extends Fragment
{
	private static final String ARG_MESSAGE = "message";

	public ErrorFragment()
	{
		setArguments(new Bundle());
	}

	public ErrorFragment setMessage(final String message)
	{
		getArguments().putString(ARG_MESSAGE, message);
		return this;
	}

	@Override
	public View onCreateView(
			final LayoutInflater inflater,
			final ViewGroup container,
			final Bundle savedInstanceState)
	{
		final View layout = inflater.inflate(R.layout.error_fragment, container, false);
		final TextView messageText = (TextView) layout.findViewById(R.id.error_message);
		messageText.setText(getArguments().getString(ARG_MESSAGE));
		return layout;
	}
}
