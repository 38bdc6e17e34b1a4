package com.weltero.tpcontrol.preference;

import android.content.SharedPreferences;
import android.content.res.Resources;

import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.utils.StringUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The five connection profile slots, loaded from the preferences. The static lists hold the
 * resource ids of the per-slot keys, in slot order, and share their indexes.
 */
public class Profiles {
    private static final int PROFILES_COUNT = 5;
    /** getIndexByStringName result for key_profile_default. */
    private static final int INDEX_PROFILE_DEFAULT = 5;

    public static final List<Integer> arrayName = Collections.unmodifiableList(Arrays.asList(
            R.string.key_profile1_name,
            R.string.key_profile2_name,
            R.string.key_profile3_name,
            R.string.key_profile4_name,
            R.string.key_profile5_name));

    public static final List<Integer> arrayDefault = Collections.unmodifiableList(Arrays.asList(
            R.string.key_profile1_default,
            R.string.key_profile2_default,
            R.string.key_profile3_default,
            R.string.key_profile4_default,
            R.string.key_profile5_default));

    /** Keys of the nested PreferenceScreen of each profile in settings_main. */
    public static final List<Integer> arrayProfile = Collections.unmodifiableList(Arrays.asList(
            R.string.key_profile1_screen,
            R.string.key_profile2_screen,
            R.string.key_profile3_screen,
            R.string.key_profile4_screen,
            R.string.key_profile5_screen));

    /** Labels of the profiles ("Profile 1", ...). */
    public static final List<Integer> arrayProfilePref = Collections.unmodifiableList(Arrays.asList(
            R.string.pref_profile1,
            R.string.pref_profile2,
            R.string.pref_profile3,
            R.string.pref_profile4,
            R.string.pref_profile5));

    // key strings resolved by initStringArrays, in the order of arrayName and arrayDefault
    private static String[] nameKeys;
    private static String[] defaultKeys;
    private static String keyProfileDefault;

    /** 0-based index of the applied profile; -1 when the stored value is out of range. */
    public int activeProfile;
    // 0-based index stored under key_profile_default
    private int defaultProfile;

    private final Profile[] profiles = new Profile[PROFILES_COUNT];

    public Profiles() {
        for (int i = 0; i < PROFILES_COUNT; i++) {
            profiles[i] = new Profile(i + 1);
        }
    }

    /**
     * Resolves the key names that getIndexByStringName compares with.
     */
    public static synchronized void initStringArrays(Resources res) {
        final String[] names = new String[PROFILES_COUNT];
        final String[] defaults = new String[PROFILES_COUNT];
        for (int i = 0; i < PROFILES_COUNT; i++) {
            names[i] = res.getString(arrayName.get(i));
            defaults[i] = res.getString(arrayDefault.get(i));
        }
        nameKeys = names;
        defaultKeys = defaults;
        keyProfileDefault = res.getString(R.string.key_profile_default);
    }

    /**
     * Returns the 0-based slot whose name or default flag is stored under key, 5 for
     * key_profile_default, and -1 for any other key (or before initStringArrays has run).
     */
    public static synchronized int getIndexByStringName(String key) {
        if (key == null || nameKeys == null) return -1;
        if (key.equals(keyProfileDefault)) return INDEX_PROFILE_DEFAULT;
        for (int i = 0; i < PROFILES_COUNT; i++) {
            if (key.equals(nameKeys[i]) || key.equals(defaultKeys[i])) return i;
        }
        return -1;
    }

    /**
     * Loads the five slots and the applied profile from the stored preferences, with the same
     * fallbacks as prefs.Preferences.
     */
    public void set(Resources res, SharedPreferences preferences) {
        initStringArrays(res);
        final String defHost = res.getString(R.string.def_local_host);
        final String defPort = res.getString(R.string.def_local_port);
        final String defName = res.getString(R.string.pref_profile_name_default);
        final String defDeviceName = res.getString(R.string.pref_device_name_default);
        final String defDeviceId = res.getString(R.string.pref_device_id_default);
        final String defConn = res.getString(R.string.def_conn);
        final String defUser = res.getString(R.string.pref_icspuser_default);
        final String defPassword = res.getString(R.string.pref_icsppwd_default);
        for (int i = 0; i < PROFILES_COUNT; i++) {
            final Profile profile = profiles[i];
            final int[] k = profile.keyi[i];
            profile.set(preferences.getString(res.getString(k[0]), defName),
                    preferences.getString(res.getString(k[1]), i == 0 ? defHost : ""),
                    preferences.getString(res.getString(k[2]), defPort),
                    preferences.getString(res.getString(k[3]), defDeviceName),
                    preferences.getString(res.getString(k[4]), defDeviceId),
                    preferences.getBoolean(res.getString(k[5]), false),
                    preferences.getString(res.getString(k[6]), defConn),
                    preferences.getBoolean(res.getString(k[7]), false),
                    preferences.getString(res.getString(k[8]), defUser),
                    preferences.getString(res.getString(k[9]), defPassword));
        }
        defaultProfile = Math.max(0, toProfileIndex(preferences.getString(res.getString(R.string.key_profile_default),
                res.getString(R.string.pref_profile_default_value))));
        activeProfile = toProfileIndex(preferences.getString(res.getString(R.string.key_profile_apply),
                res.getString(R.string.pref_profile_apply_default)));
    }

    /**
     * Applies the profile part of a command or cloud settings map: the nested "profiles" map is
     * flattened, at most one default is kept, each slot takes its own keys, and "profileapply"
     * (a 1-based profile number) selects the applied profile. Returns whether anything changed.
     */
    public boolean setSettings(Map<String, Object> dict, Resources res, SharedPreferences.Editor editor) {
        boolean bApplied = false;
        Profile.keysTPCloudToTpcCmd(dict);
        final int correctedDefault = Profile.correctDefault(dict);
        for (Profile profile : profiles) {
            if (profile.setSettings(dict, res, editor)) bApplied = true;
        }
        if (correctedDefault >= 0 && correctedDefault != defaultProfile) {
            defaultProfile = correctedDefault;
            editor.putString(res.getString(R.string.key_profile_default), String.valueOf(correctedDefault)).apply();
            bApplied = true;
        }
        if (dict.containsKey(Profile.PROFILE_APPLY)) {
            final Object value = dict.get(Profile.PROFILE_APPLY);
            final int number = StringUtils.toInt(value == null ? null : value.toString(), 0);
            if (number >= 1 && number <= PROFILES_COUNT && number - 1 != activeProfile) {
                activeProfile = number - 1;
                editor.putString(res.getString(R.string.key_profile_apply), String.valueOf(activeProfile)).apply();
                bApplied = true;
            }
        }
        return bApplied;
    }

    private static int toProfileIndex(String value) {
        int index = StringUtils.toInt(value, 0);
        if (index < 0 || index >= PROFILES_COUNT) index = -1;
        return index;
    }
}
