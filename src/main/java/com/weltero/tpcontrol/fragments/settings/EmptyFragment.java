/*
 * Placeholder pane that shows a centred "Select category" text; SettingsActivity uses it as the
 * initial header and as the default fragment in single-pane mode.
 */
package com.weltero.tpcontrol.fragments.settings;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class EmptyFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container the fragment has no UI and no views are built.
        if (container == null) return null;

        TextView title = new TextView(getActivity());
        title.setText("Select category");

        FrameLayout layout = new FrameLayout(getActivity());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        layout.addView(title, params);
        
        return layout;
    }
}
