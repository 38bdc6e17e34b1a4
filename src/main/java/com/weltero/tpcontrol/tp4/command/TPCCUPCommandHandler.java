/*
 * Shows the profiles menu when the command is "TPCCUP-Show", ignoring case and surrounding spaces.
 * parse looks up the profiles fragment and keeps it, and execute posts its showForce call to the
 * application handler. Nothing happens if the activity, the fragment or the Show argument is
 * missing.
 */
package com.weltero.tpcontrol.tp4.command;

import android.app.Activity;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.view.profiles.ProfilesFragment;

/**
 * TPCCUP
 * <pre>
 * This command will force the profiles popup menu to be displayed.
 *
 * Example:
 *
 * TPCCUP-Show
 * </pre>
 */
public final class TPCCUPCommandHandler implements CommandHandler {
    private ProfilesFragment profilesFragment = null;
    
    @Override
    public void parse(String commandText, short channelNumber, Tp4Player tp4player) {
        profilesFragment = null;
        Activity activity = tp4player.getActivity();
        if (activity != null && commandText.trim().length() > 7
                    && commandText.substring(7).trim().equalsIgnoreCase("Show")) {
            profilesFragment = (ProfilesFragment) activity.getFragmentManager().findFragmentById(R.id.profiles);
        }

    }

    @Override
    public void execute(Tp4Player tp4player) {
        if (profilesFragment != null) {
            Application.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    profilesFragment.showForce();
                    // Cleared after showing, so a later execute without a new parse shows nothing.
                    profilesFragment = null;
                }
            });
        }
    }
}
