package com.weltero.tpcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.weltero.tpcontrol.prefs.Preferences;
import com.weltero.tpcontrol.prefs.Profile;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules under the settings screen and the profiles popup: each of the five profile slots reads
 * its own keys, and unknown or unparsable choices fall back to their defaults.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfilePreferencesTest {
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(app);

    private void put(int key, String value) {
        shared.edit().putString(app.getString(key), value).commit();
    }

    @Test
    public void eachProfileSlotReadsItsOwnKeys() {
        put(R.string.key_local_host, "10.0.0.1");
        put(R.string.key_local_port, "1001");
        put(R.string.key_remote_host, "10.0.0.2");
        put(R.string.key_remote_port, "1002");
        put(R.string.key_profile3_host, "10.0.0.3");
        put(R.string.key_profile3_port, "1003");
        put(R.string.key_profile3_name, "Office");
        Preferences preferences = Application.getPreferences();

        preferences.setActiveProfile(2);
        Profile current = preferences.getCurrentProfile();
        assertEquals(3, current.number);
        assertEquals("10.0.0.3", current.host);
        assertEquals(1003, current.port);
        preferences.setActiveProfile(1);
        assertEquals("10.0.0.2", preferences.getCurrentProfile().host);
        assertEquals(1002, preferences.getCurrentProfile().port);

        // the query the master asks for is 1-based, names the default and the active profile and,
        // for a profile on the system-licence TP4 (the default), its slot
        String query = preferences.queryProfile(3);
        assertTrue(query, query.startsWith("ProfileInfo-3;LocalHost,10.0.0.3;LocalPort,1003;"));
        assertTrue(query, query.endsWith(";ProfileName,Office;DefaultProfile,1;ApplyProfile,2;TP4FileSlot,0;"));
        assertNull(preferences.queryProfile(6));

        // the popup lists the active, the default and every named profile, each once
        assertEquals(List.of(1, 2, 3), numbers(preferences.getNamedProfiles()));
        preferences.setActiveProfile(0);
        assertEquals(List.of(1, 3), numbers(preferences.getNamedProfiles()));
    }

    @Test
    public void unknownChoicesFallBackToTheDefaults() {
        Preferences preferences = Application.getPreferences();
        // nothing stored: profile one with an empty host on the standard port
        Profile first = preferences.getCurrentProfile();
        assertEquals(1, first.number);
        assertEquals("", first.host);
        assertEquals(1319, first.port);

        // an active profile out of range is unknown, and the default profile stands in
        put(R.string.key_profile_default, "4");
        put(R.string.key_profile_apply, "7");
        assertEquals(-1, preferences.getActiveProfile());
        assertEquals(5, preferences.getCurrentProfile().number);
        // unparsable: the active choice keeps profile one, the default choice falls back to it
        put(R.string.key_profile_apply, "abc");
        assertEquals(0, preferences.getActiveProfile());
        put(R.string.key_profile_default, "abc");
        assertEquals(0, preferences.getDefaultProfile());

        // at start the active profile goes back to the default one, unless the last one is kept
        put(R.string.key_profile_default, "3");
        preferences.setActiveProfile(1);
        assertEquals(3, new Preferences(app).getActiveProfile());
        shared.edit().putBoolean(app.getString(R.string.key_use_last_profile), true).commit();
        preferences.setActiveProfile(1);
        assertEquals(1, new Preferences(app).getActiveProfile());
    }

    private static List<Integer> numbers(List<Profile> profiles) {
        List<Integer> numbers = new ArrayList<>();
        for (Profile profile : profiles) {
            numbers.add(profile.number);
        }
        return numbers;
    }
}
