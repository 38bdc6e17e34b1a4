/*
 * Developer preference screen loaded from settings_developer; SettingsActivity removes its header
 * from the list users see.
 */
package com.weltero.tpcontrol.fragments.settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.weltero.tpcontrol.R;

public class DeveloperFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_developer);
    }
}
