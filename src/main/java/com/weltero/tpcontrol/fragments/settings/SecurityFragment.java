/*
 * Preference screen built once in onCreate from the settings_security XML resource, with no other
 * logic of its own.
 */
package com.weltero.tpcontrol.fragments.settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.weltero.tpcontrol.R;

public class SecurityFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_security);
    }
}
