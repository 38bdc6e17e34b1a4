/*
 * Shows the app's settings screen from the settings_main preference XML and keeps every summary
 * line in step with the stored default SharedPreferences. onCreate binds three groups of
 * resource-key ids to shared change listeners and fills in the initial summaries, profile lists
 * and SIP fields. While resumed, onSharedPreferenceChanged reacts to stored changes: it redraws
 * the SIP summaries, writes a heap dump, keeps the single default-profile flag, and rebuilds the
 * profile lists. A broadcast named RedrawReceiverName, sent through receiveRedrawMessage, makes
 * restorePreferences reload all three key groups from storage. Those UI updates are posted to the
 * application handler.
 */
package com.weltero.tpcontrol.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Debug;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.preference.Profiles;
import com.weltero.tpcontrol.prefs.Preferences;
import com.weltero.tpcontrol.utils.Logger;
import com.weltero.tpcontrol.view.ToastMaker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * This activity show application preferences.
 */
public final class OldSettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Tiled background built in onCreate and set on the window's decor view; cleared in onDestroy.
     */
    private BitmapDrawable bitmapDrawable;
    /**
     * Default shared preferences of the application context, assigned in onCreate before any
     * summary is built, since the profile helpers read default flags from it.
     */
    private SharedPreferences preferences;
    /**
     * Cached Resources, set in onCreate and nulled in onDestroy; onSharedPreferenceChanged relies
     * on it while the activity is alive.
     */
    private Resources resources;

    /**
     * True only while onCreate runs its first SIP summary pass, so that pass does not clear the
     * SIP registration flag.
     */
    private boolean isOnCreate;
    /**
     * SIP verbose-debug setting as read at the end of onCreate, compared against later changes to
     * that key.
     */
    private boolean isSipDebugEnabled;

    /**
     * Resource ids of keys whose values are secret; stringKeyPasswords holds their strings in the
     * same order, so an index found in one is valid in the other.
     */
    private final ArrayList<Integer> passwords = new ArrayList<Integer>(Arrays.asList(
            R.string.key_password_1,
            R.string.key_password_2,
            R.string.key_password_3,
            R.string.key_password_4,
            R.string.key_password_5,
            R.string.key_icsppswd,
            R.string.key_icsprmtpswd,
            R.string.key_profile3_icsppswd,
            R.string.key_profile4_icsppswd,
            R.string.key_profile5_icsppswd,
            R.string.key_pin_number_to_menu));

    /**
     * EditTextPreference keys that get editPreferenceChangeListener and a text summary;
     * restorePreferences reloads them from storage. Some keys here also appear in passwords, and
     * those get masked or untouched summaries instead.
     */
    private final int[] editPrefsIdsLock = {
            R.string.key_profile1_name,
            R.string.key_profile2_name,
            R.string.key_profile3_name,
            R.string.key_profile4_name,
            R.string.key_profile5_name,
            R.string.key_local_host,
            R.string.key_local_port,
            R.string.key_remote_host,
            R.string.key_remote_port,
            R.string.key_profile3_host,
            R.string.key_profile3_port,
            R.string.key_profile4_host,
            R.string.key_profile4_port,
            R.string.key_profile5_host,
            R.string.key_profile5_port,
            R.string.key_device_id,
            R.string.key_profile2_device_id,
            R.string.key_profile3_device_id,
            R.string.key_profile4_device_id,
            R.string.key_profile5_device_id,
            R.string.key_device_name,
            R.string.key_profile2_device_name,
            R.string.key_profile3_device_name,
            R.string.key_profile4_device_name,
            R.string.key_profile5_device_name,
            R.string.key_icsppswd,
            R.string.key_icsprmtpswd,
            R.string.key_profile3_icsppswd,
            R.string.key_profile4_icsppswd,
            R.string.key_profile5_icsppswd,
            R.string.key_icspuser,
            R.string.key_icsprmtuser,
            R.string.key_profile3_icspuser,
            R.string.key_profile4_icspuser,
            R.string.key_profile5_icspuser,
            R.string.key_version,
            R.string.key_transfer_port,
            R.string.key_token,
            R.string.key_device_type,
            R.string.key_pin_number_to_menu
    };

    /**
     * ListPreference keys whose summary shows the selected entry's label; each must have at least
     * one entry, because index 0 is the fallback.
     */
    private final int[] listEditPrefsLock = {
            R.string.key_profile_default,
            R.string.key_profile_apply,
            R.string.key_enable_3g,
            R.string.key_profile2_enable_3g,
            R.string.key_profile3_enable_3g,
            R.string.key_profile4_enable_3g,
            R.string.key_profile5_enable_3g,
            R.string.key_inactivity_page_flip_time,
            R.string.key_multitasking_timeout,
            R.string.pref_scale_key,
            R.string.key_tp4_file_options,
            R.string.key_stt_display_result
    };

    /**
     * CheckBoxPreference keys that only get booleanPreferenceChangeListener; restorePreferences
     * re-reads their checked state.
     */
    private final int[] booleanPrefsLock = {
            R.string.key_keep_wifi_active,
            R.string.key_enable_auto_lock,
            R.string.key_button_hit,
            R.string.key_button_miss,
            R.string.key_restore_all_settings,
            R.string.key_verify_device,
            R.string.key_show_pin_dialog,
            R.string.key_tpcloud_update,
            R.string.key_lock_rotation,
            R.string.key_multitouch,
            R.string.key_icsp,
            R.string.key_icsprmt,
            R.string.key_bootstart,
            R.string.key_enable_TPC_lock,
            R.string.key_enable_offline_tts,
            R.string.key_tts_clear_cache,
            R.string.key_stt_autohide,
    };

    /**
     * String forms of the passwords ids, filled in onCreate after setupEditPrefs; the edit
     * listener looks keys up here only when a value changes.
     */
    private final ArrayList<String> stringKeyPasswords = new ArrayList<String>();
    /**
     * Shared by all edit preferences; it rewrites the summary before the value is stored, and
     * returning true always accepts the value.
     */
    private final Preference.OnPreferenceChangeListener editPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(final Preference preference, final Object newValue) {
            // A non-empty text becomes the summary, except for secret keys, whose summary stays as
            // it was.
            if (newValue != null && newValue instanceof CharSequence && ((CharSequence) newValue).length() > 0) {
                // passwords keep their masked summary
                if (!stringKeyPasswords.contains(preference.getKey())) {
                    preference.setSummary((CharSequence) newValue);
                }
            } else {
                // An empty value on a profile-name key shows the profile-name placeholder. On
                // other keys, the ICSP password keys show the masked text and every other key
                // shows "not set".
                if (Profiles.getIndexByStringName(preference.getKey()) < 0) {
                    // The index into stringKeyPasswords is reused on passwords; this works because
                    // both lists share one order.
                    final int iKey = stringKeyPasswords.indexOf(preference.getKey());
                    int iSummary = -1;
                    if (iKey > -1) {
                        final int key = passwords.get(iKey);
                        switch (key) {
                            case R.string.key_icsppswd:
                            case R.string.key_icsprmtpswd:
                            case R.string.key_profile3_icsppswd:
                            case R.string.key_profile4_icsppswd:
                            case R.string.key_profile5_icsppswd:
                                iSummary = R.string.pref_password_summary;
                                break;
                        }
                    }
                    if (iSummary < 0) {
                        preference.setSummary(R.string.pref_is_not_set);
                    } else {
                        preference.setSummary(iSummary);
                    }
                } else {
                    preference.setSummary(R.string.pref_profile_name_is_not_set);
                }
            }
            return true;
        }
    };

    /**
     * Shared by all list preferences. The summary shows the label of the chosen entry, and a
     * change to the apply-profile key also rewrites the summary of the manage-profiles screen.
     */
    private final Preference.OnPreferenceChangeListener listPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(final Preference preference, final Object newValue) {
            Logger.d("on1=" + newValue + ",key=" + preference.getKey());
            String textProfilesSummary = null;
            // A non-null textProfilesSummary marks that this change is to the apply-profile list.
            if (preference.getKey().equals(OldSettingsActivity.this.getResources().getString(R.string.key_profile_apply))) {
                textProfilesSummary = "";
            }
            // Accepts any non-null value except an empty CharSequence.
            if (newValue != null && (!(newValue instanceof CharSequence) || ((CharSequence) newValue).length() != 0)) {
                final ListPreference listPreference = (ListPreference) preference;
                int indexOfValue = listPreference.findIndexOfValue(newValue.toString());
                // An unknown value falls back to the first entry; e.g. value "7" with entry values
                // "0".."4" shows entry 0.
                if (indexOfValue < 0 || indexOfValue >= listPreference.getEntryValues().length) {
                    indexOfValue = 0;
                }
                preference.setSummary(listPreference.getEntries()[indexOfValue]);
                if (textProfilesSummary != null) {
                    textProfilesSummary = (String) listPreference.getEntries()[indexOfValue];
                }
            } else {
                preference.setSummary(R.string.pref_is_not_set);
            }
            if (textProfilesSummary != null) {
                findPreference(OldSettingsActivity.this.getResources().getString(
                        R.string.key_profiles)).setSummary(makeSummaryForManageProfiles(textProfilesSummary));
            }

            return true;
        }
    };

    /**
     * Check boxes keep their XML summaries; only a value that is null or not a Boolean switches
     * the summary to "not set".
     */
    private final Preference.OnPreferenceChangeListener booleanPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(final Preference preference, final Object newValue) {
            if (newValue == null || (!(newValue instanceof Boolean))) {
                preference.setSummary(R.string.pref_is_not_set);
            }
            return true;
        }
    };

    /**
     * Triggered by the RedrawReceiverName broadcast and registered only between onResume and
     * onPause, so redraw requests sent while paused are not seen.
     */
    private BroadcastReceiver redrawReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            restorePreferences();
        }
    };
    public static final String RedrawReceiverName = "RedrawReceiverName";

    /**
     * Can be called from anywhere in the app. It posts to the application handler, which then
     * sends the broadcast that redrawReceiver listens for.
     */
    public static void receiveRedrawMessage() {
        Application.getHandler().post(new Runnable() {
            @Override
            public void run() {
                Application.getContext().sendBroadcast(new Intent(RedrawReceiverName));
            }
        });
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String inkeyName) {
        Logger.d("onSharedPreferenceChanged:" + sharedPreferences + ",s=" + inkeyName);

        updateSipSummary(sharedPreferences, inkeyName);

        if (resources.getString(R.string.key_sip_enable_verbose_debug).equals(inkeyName)) {
            // When the verbose-debug value no longer matches the one read in onCreate, the
            // app-level SIP debug flag is set to false.
            if (isSipDebugEnabled != preferences.getBoolean(inkeyName, false)) {
                Application.getPreferences().setSipDebugEnabled(false);
            }
        }

        if (resources.getString(R.string.key_dump_memory).equals(inkeyName)) {
            // The file name is the current time in milliseconds plus ".hprof", so each dump gets
            // its own file in the cache directory.
            final String dumpName = System.currentTimeMillis() + ".hprof";
            // memory dump
            final File cacheFilesDir = Application.getCacheFilesDir();
            if (cacheFilesDir != null) {
                final String dumpFile = cacheFilesDir.getAbsolutePath() + '/' + dumpName;
                try {
                    Debug.dumpHprofData(dumpFile);
                    ToastMaker.construct(dumpFile + " created", ToastMaker.ToastType.INFORMATION, Toast.LENGTH_LONG).show();
                } catch (IOException e) {
                    Logger.w(e);
                    ToastMaker.construct(dumpFile + " failed to create", ToastMaker.ToastType.INFORMATION, Toast.LENGTH_LONG).show();
                }
            } else {
                ToastMaker.construct("Dump failed to create", ToastMaker.ToastType.INFORMATION, Toast.LENGTH_LONG).show();
            }
        }

        // The verify-PIN summary shows the stored string, or an empty one if no value is stored.
        if (resources.getString(R.string.key_verify_pin).equals(inkeyName)) {
            final Preference pref = findPreference(inkeyName);
            pref.setSummary(preferences.getString(inkeyName, ""));
        }

        // A non-negative index means the key belongs to the profile tables in Profiles. Index 5 is
        // handled as the default-profile selection, and any other index as a single profile's
        // field.
        final int i = Profiles.getIndexByStringName(inkeyName);
        if (i >= 0) {
            if (i == 5) {
                final int key;
                // The stored value is the entry index written by setProfilesDefault. A value that
                // does not parse leaves 0, so for example "2" selects arrayDefault.get(2).
                final String s = preferences.getString(inkeyName, "0");
                int ikey = 0;
                try {
                    ikey = Integer.valueOf(s);
                } catch (NumberFormatException e) {
                    Logger.d(e);
                }
                key = Profiles.arrayDefault.get(ikey);
                // Rewrites all default flags. The summaries and list views are then redrawn so the
                // "Default" markers move.
                changeProfileDefault(key);
                setProfileSummary();
                getListView().invalidateViews();
            } else {
                final int keyProfile = Profiles.arrayProfile.get(i);
                final int keyDefault = Profiles.arrayDefault.get(i);
                final int keyName = Profiles.arrayName.get(i);

                // A change to one profile's field rebuilds that profile's screen summary and both
                // profile lists. The root adapter of the profiles screen is then notified so the
                // nested summary refreshes.
                final String text = getTextForProfileSummary(keyName, keyDefault);

                final PreferenceScreen pref = (PreferenceScreen) findPreference(resources.getString(keyProfile));
                Logger.d("onSharedPreferenceChanged: text=" + text + ",s=" + keyProfile);
                pref.setSummary(text);
                setProfilesDefault();
                setProfilesApply();
                final PreferenceScreen pref5 = (PreferenceScreen) findPreference(getResources().getString(R.string.key_profiles));
                ((BaseAdapter) pref5.getRootAdapter()).notifyDataSetChanged();
                getListView().invalidateViews();
            }
        }
    }

    /**
     * Handles only the nine SIP keys and ignores any other key. List preferences show their
     * selected entry, the password shows a masked text or nothing, and the other fields show their
     * stored text.
     */
    private void updateSipSummary(final SharedPreferences sharedPreferences, final String key) {
        final String key_sip_username = getString(R.string.key_sip_username);
        final String key_sip_domain = getString(R.string.key_sip_domain);
        final String key_sip_display_name = getString(R.string.key_sip_display_name);
        final String key_sip_proxy = getString(R.string.key_sip_proxy);
        final String key_sip_port = getString(R.string.key_sip_port);
        final String key_sip_stun_server = getString(R.string.key_sip_stun_server);
        final String key_sip_conn_type = getString(R.string.key_sip_conn_type);
        final String key_sip_video_size = getString(R.string.key_sip_video_size);
        final String key_sip_password = getString(R.string.key_sip_password);

        if (key.equals(key_sip_username) ||
                key.equals(key_sip_domain) ||
                key.equals(key_sip_display_name) ||
                key.equals(key_sip_proxy) ||
                key.equals(key_sip_port) ||
                key.equals(key_sip_stun_server) ||
                key.equals(key_sip_conn_type) ||
                key.equals(key_sip_video_size) ||
                key.equals(key_sip_password)) {
            final Preference pref = findPreference(key);
            // Any later edit to a SIP field marks registration as not successful; the onCreate
            // pass skips this.
            if (!isOnCreate) {
                Application.getPreferences().setSipRegSuccess(false);
            }
            if (pref instanceof ListPreference) {
                // do summary for list pref
                final ListPreference listPreference = (ListPreference) findPreference(key);
                listPreference.setSummary(listPreference.getEntry());
            } else {
                // do summary for edit pref
                if (key.equals(key_sip_password)) {
                    if (TextUtils.isEmpty(sharedPreferences.getString(key, ""))) {
                        pref.setSummary("");
                    } else {
                        pref.setSummary(getString(R.string.pref_password_summary));
                    }
                } else if (key.equals(key_sip_proxy)) {
                    // A blank or whitespace-only proxy shows the domain instead; e.g. proxy " "
                    // with domain "example.org" shows "example.org".
                    String proxy = sharedPreferences.getString(key, "");
                    proxy = proxy.trim();
                    if (TextUtils.isEmpty(proxy)) {
                        proxy = sharedPreferences.getString(key_sip_domain, "");
                    }
                    pref.setSummary(proxy);
                } else if (key.equals(key_sip_domain)) {
                    // A domain change also refreshes the proxy summary, because that summary
                    // mirrors the domain while the proxy is blank.
                    final String domain = sharedPreferences.getString(key, "");
                    String proxyKey = key_sip_proxy;
                    String proxy = sharedPreferences.getString(proxyKey, "");
                    if (TextUtils.isEmpty(proxy.trim())) {
                        findPreference(proxyKey).setSummary(domain);
                    }
                    pref.setSummary(domain);
                } else {
                    pref.setSummary(sharedPreferences.getString(key, ""));
                }
            }
        }
    }

    /**
     * Runs the per-key update once for each SIP key to fill every summary from stored values;
     * onCreate calls it with isOnCreate set.
     */
    private void updateSipSummary() {
        updateSipSummary(preferences, getString(R.string.key_sip_username));
        updateSipSummary(preferences, getString(R.string.key_sip_domain));
        updateSipSummary(preferences, getString(R.string.key_sip_proxy));
        updateSipSummary(preferences, getString(R.string.key_sip_port));
        updateSipSummary(preferences, getString(R.string.key_sip_stun_server));
        updateSipSummary(preferences, getString(R.string.key_sip_conn_type));
        updateSipSummary(preferences, getString(R.string.key_sip_video_size));
        updateSipSummary(preferences, getString(R.string.key_sip_display_name));
        updateSipSummary(preferences, getString(R.string.key_sip_password));
    }

    /**
     * Sets only the matching default flag to true and all others to false, so at most one profile
     * is the default. apply() stores the values asynchronously, and each changed key is reported
     * back to onSharedPreferenceChanged.
     */
    private void changeProfileDefault(final int defaultKey) {
        // apply all default flags in one editor commit
        final SharedPreferences.Editor editor = preferences.edit();
        final Resources resources1 = getResources();
        for (int arrKey : Profiles.arrayDefault) {
            editor.putBoolean(resources1.getString(arrKey), defaultKey == arrKey);
        }
        editor.apply();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Properties in application
        resources = getResources();
        final Preferences pref = Application.getPreferences();
        pref.updateVersion();
        // initialize main preferences
        preferences = PreferenceManager.getDefaultSharedPreferences(Application.getContext());
        //noinspection deprecation
        addPreferencesFromResource(R.xml.settings_main);

        // initialize lock preferences
        setupEditPrefs(editPrefsIdsLock);
        // List summaries need the stored values, so they are set up after the preference XML is
        // loaded.
        setupListPrefs(listEditPrefsLock);
        setupBooleanPrefs(booleanPrefsLock);

        setResult();

        // Clicking either the PIN-dialog or register-device item closes this screen. Returning
        // false lets the default click handling run as well.
        Preference cpref = findPreference(getString(R.string.key_show_pin_dialog));
        cpref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                finish();
                return false;
            }
        });

        cpref = findPreference(getString(R.string.key_register_device));
        cpref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                finish();
                return false;
            }
        });

        cpref = findPreference(getString(R.string.key_send_logs));
        // Returning false rejects the new value, so this item stays unchanged and only triggers
        // the log email.
        cpref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                Application.sendLogsByEmail();
                return false;
            }
        });

        //initialize profile names
        final Resources res = getResources();
        Profiles.initStringArrays(res);
        for (int key : passwords) {
            stringKeyPasswords.add(res.getString(key));
        }

        //initialize DEV ID
        final String devId = pref.getHrDeviceId();
        final Preference prefDevId = findPreference(res.getString(R.string.key_license_devid));
        // The summary shows the device id in upper case, or "not set" if it is empty.
        prefDevId.setSummary(TextUtils.isEmpty(devId) ? getString(R.string.pref_is_not_set) : devId.toUpperCase());

        // availability depends on the Play Store package being installed
        cpref = findPreference(res.getString(R.string.key_c2dm_availability));
        String c2dmAvailable = res.getString(R.string.not_available_text);
        try {
            // NameNotFoundException leaves the "not available" text in place.
            getPackageManager().getPackageInfo("com.android.vending", PackageManager.GET_GIDS);
            c2dmAvailable = res.getString(R.string.available_text);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.d(e.toString());
        }

        cpref.setSummary(c2dmAvailable);

        bitmapDrawable = new BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.progress_page_back));
        // Repeats horizontally and stretches the edge pixels vertically.
        bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
        getWindow().getDecorView().setBackgroundDrawable(bitmapDrawable);

        isOnCreate = true;
        updateSipSummary();
        isOnCreate = false;
        // Read after the initial SIP pass; it is the baseline compared in
        // onSharedPreferenceChanged.
        isSipDebugEnabled = pref.isSipVerboseDebugEnabled();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        resources = null;
        bitmapDrawable = null;
    }

    /**
     * Attaches the edit listener and sets the initial summary for each key. Non-secret keys show
     * their text or "not set". ICSP passwords show the masked text, and the other secret keys keep
     * their XML summary. After the loop, profile summaries and both profile lists are built.
     */
    private void setupEditPrefs(final int[] prefsIds) {
        final Resources res = getResources();
        for (int key : prefsIds) {
            final EditTextPreference etPreference = (EditTextPreference) findPreference(res.getString(key));
            etPreference.setOnPreferenceChangeListener(
                    editPreferenceChangeListener
            );
            if (!passwords.contains(key)) {
                final String text = etPreference.getText();
                setSummary(etPreference, text);
            } else {
                switch (key) {
                    case R.string.key_icsppswd:
                    case R.string.key_icsprmtpswd:
                    case R.string.key_profile3_icsppswd:
                    case R.string.key_profile4_icsppswd:
                    case R.string.key_profile5_icsppswd:
                        setSummary(etPreference, res.getString(R.string.pref_password_summary));
                        break;
                    default:
                        break;
                }
            }
        }
        setProfileSummary();
        setProfilesDefault();
    }

    /**
     * Null or empty text shows the "not set" string.
     */
    private void setSummary(final Preference preference, final String text) {
        if (!TextUtils.isEmpty(text)) {
            preference.setSummary(text);
        } else {
            preference.setSummary(R.string.pref_is_not_set);
        }
    }

    /**
     * Sets the summary of each profile screen to its name with any default marker, then rebuilds
     * the apply-profile list.
     */
    private void setProfileSummary() {
        final Resources res = getResources();
        for (int i = 0; i < Profiles.arrayProfile.size(); i++) {
            final int keyProfileName = Profiles.arrayName.get(i);
            final int keyProfileDefault = Profiles.arrayDefault.get(i);
            final String text = getTextForProfileSummary(keyProfileName, keyProfileDefault);

            final Preference preference = findPreference(res.getString(Profiles.arrayProfile.get(i)));
            preference.setSummary(text);
        }
        setProfilesApply();
    }

    /**
     * Uses the profile's name, or the "not set" placeholder, and prefixes it with "Default" and a
     * line break when its default flag is true; e.g. "Default\nHome".
     */
    private String getTextForProfileSummary(final int keyName, final int keyDefault) {
        final Resources res = getResources();
        final EditTextPreference etPreference = (EditTextPreference) findPreference(res.getString(keyName));
        String text = etPreference.getText();
        if (TextUtils.isEmpty(text)) {
            text = res.getString(R.string.pref_profile_name_is_not_set);
        }
        final boolean isDefault = preferences.getBoolean(res.getString(keyDefault), false);
        if (isDefault) {
            text = "Default\n" + text;
        }
        return text;
    }

    /**
     * Rebuilds the apply-profile list. Each entry is the profile label, ":" or ": (Default)", a
     * line break and the name; the entry values are the indexes "0", "1" and so on.
     */
    private void setProfilesApply() {
        final ArrayList<CharSequence> items = new ArrayList<CharSequence>();
        final ArrayList<CharSequence> itemsNumber = new ArrayList<CharSequence>();
        final Resources res = getResources();

        for (int i = 0; i < Profiles.arrayProfile.size(); i++) {
            final int keyProfileName = Profiles.arrayName.get(i);
            final int keyProfileDefault = Profiles.arrayDefault.get(i);
            final int prefProfile = Profiles.arrayProfilePref.get(i);
            final boolean isDefault = preferences.getBoolean(res.getString(keyProfileDefault), false);
            final EditTextPreference etPreference = (EditTextPreference) findPreference(res.getString(keyProfileName));
            String text = etPreference.getText();
            if (TextUtils.isEmpty(text)) {
                text = res.getString(R.string.pref_profile_name_is_not_set);
            }
            text = (isDefault ? ": (Default)" : ":") + "\n" + text;
            items.add(res.getString(prefProfile) + text);
            itemsNumber.add(String.valueOf(i));
        }

        if (items.size() < 1) {
            final int keyProfileName = Profiles.arrayName.get(0);
            final int keyProfileDefault = Profiles.arrayDefault.get(0);
            final int prefProfile = Profiles.arrayProfilePref.get(0);
            final boolean isDefault = preferences.getBoolean(res.getString(keyProfileDefault), false);
            final EditTextPreference etPreference = (EditTextPreference) findPreference(res.getString(keyProfileName));
            String text = etPreference.getText();
            if (TextUtils.isEmpty(text)) {
                text = res.getString(R.string.pref_profile_name_is_not_set);
            }
            text = (isDefault ? ": (Default)" : ":") + "\n" + text;
            items.add(res.getString(prefProfile) + text);
            itemsNumber.add(String.valueOf(0));
        }

        final CharSequence[] ite = new CharSequence[items.size()];
        final CharSequence[] itenumber = new CharSequence[items.size()];
        for (int i = 0; i < items.size(); i++) {
            ite[i] = items.get(i);
            itenumber[i] = itemsNumber.get(i);
        }
        final ListPreference lp = (ListPreference) findPreference(res.getString(R.string.key_profile_apply));
        lp.setEntries(ite);
        lp.setEntryValues(itenumber);
        final String activeProfile = preferences.getString(res.getString(R.string.key_profile_apply), "0");
        boolean activeDefined = false;
        int i;
        // Searches for the stored active index among the entry values. If none matches, i ends at
        // -1 and is reset to 0 so the summary still shows the first entry.
        for (i = items.size() - 1; i >= 0; i--) {
            if (activeProfile.equals(itemsNumber.get(i))) {
                activeDefined = true;
                break;
            }
        }
        if (i < 0) {
            i = 0;
        }
        Logger.d("setProfilesApply:" + activeProfile + ",i=" + i);
        Preference preference = findPreference(res.getString(R.string.key_profile_apply));
        preference.setSummary(items.get(i));
        String text = "";
        // The manage-profiles summary names the active profile only when the stored value matched
        // an entry; otherwise it is cleared.
        if (activeDefined) {
            text = makeSummaryForManageProfiles((String) items.get(i));
        }
        preference = findPreference(res.getString(R.string.key_profiles));
        Logger.d("setProfilesApply: setSummary(text)" + text);
        preference.setSummary(text);
    }

    private String makeSummaryForManageProfiles(final String input) {
        // Replaces every colon, including any in the name; e.g. "P1: (Default)\nHome" becomes "P1
        // is Active: (Default)\nHome".
        return input.replace(":", " is Active:");
    }

    /**
     * Rebuilds the default-profile list with entries made of the label, ": " and the name, and
     * values "0" to "n-1". Its summary is the first profile whose default flag is set.
     */
    private void setProfilesDefault() {
        final CharSequence[] ite = new CharSequence[Profiles.arrayProfile.size()];
        final CharSequence[] itenumber = new CharSequence[Profiles.arrayProfile.size()];
        final Resources res = getResources();
        int iDefault = -1;
        for (int i = 0; i < Profiles.arrayProfile.size(); i++) {
            final int keyProfileName = Profiles.arrayName.get(i);
            final int prefProfile = Profiles.arrayProfilePref.get(i);
            final int keyProfileDefault = Profiles.arrayDefault.get(i);
            // Only the first profile with a true flag is taken, even if several flags are set.
            if (iDefault == -1 && preferences.getBoolean(res.getString(keyProfileDefault), false)) {
                iDefault = i;
            }
            final EditTextPreference etPreference = (EditTextPreference) findPreference(res.getString(keyProfileName));
            String text = etPreference.getText();
            if (TextUtils.isEmpty(text)) {
                text = res.getString(R.string.pref_profile_name_is_not_set);
            }
            ite[i] = res.getString(prefProfile) + ": " + text;
            itenumber[i] = String.valueOf(i);
        }
        final ListPreference lp = (ListPreference) findPreference(res.getString(R.string.key_profile_default));
        lp.setEntries(ite);
        lp.setEntryValues(itenumber);
        final CharSequence text = iDefault >= 0 && iDefault < 5 ? ite[iDefault] : res.getString(R.string.pref_profile_name_is_not_set);
        final Preference preference = findPreference(res.getString(R.string.key_profile_default));
        preference.setSummary(text);
    }

    /**
     * Attaches the list listener and shows the label of the current value. A missing or unknown
     * value shows the first entry.
     */
    private void setupListPrefs(final int[] prefsIds) {
        final Resources res = getResources();
        for (final int key : prefsIds) {
            final ListPreference listPreference = (ListPreference) findPreference(res.getString(key));
            listPreference.setOnPreferenceChangeListener(
                    listPreferenceChangeListener
            );
            int indexOfValue = listPreference.findIndexOfValue(listPreference.getValue());
            if (indexOfValue < 0) {
                indexOfValue = 0;
            }
            setSummary(listPreference, (String) listPreference.getEntries()[indexOfValue]);
        }
    }

    /**
     * Only attaches the listener; the check boxes keep their XML summaries.
     */
    private void setupBooleanPrefs(final int[] prefsIds) {
        final Resources res = getResources();
        for (int key : prefsIds) {
            final CheckBoxPreference booleanPreference = (CheckBoxPreference) findPreference(res.getString(key));
            booleanPreference.setOnPreferenceChangeListener(
                    booleanPreferenceChangeListener
            );
        }
    }

    /**
     * Returns RESULT_OK with the launching intent; it is called again after each restore.
     */
    public void setResult() {
        setResult(RESULT_OK, getIntent());
    }

    @Override
    protected void onPause() {
        // Must stay paired with onResume: both the listener and the receiver are registered there,
        // and unregisterReceiver throws if the receiver is not registered.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
        unregisterReceiver(redrawReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        registerReceiver(redrawReceiver, new IntentFilter(RedrawReceiverName));
    }

    @Override
    protected void onStop() {
        // close options activity when TPCLock enabled
        if (preferences.getBoolean(getResources().getString(R.string.key_enable_TPC_lock), false)) {
            finish();
        }
        super.onStop();
    }

    /**
     * Update preferences.
     */
    public void restorePreferences() {
        Logger.i("restorePreferences----------------");
        updateBooleanPrefs(booleanPrefsLock);
        updateListPrefs(listEditPrefsLock);
        updateEditPrefs(editPrefsIdsLock);

        final Resources res = Application.getContext().getResources();
        final String devId = preferences.getString(res.getString(R.string.key_license_devid), "");
        Preference prefs = findPreference(res.getString(R.string.key_license_devid));
        if (!TextUtils.isEmpty(devId)) {
            prefs.setSummary(devId.toUpperCase());
        } else {
            prefs.setSummary(getString(R.string.pref_is_not_set));
        }

        // availability depends on the Play Store package being installed
        prefs = findPreference(res.getString(R.string.key_c2dm_availability));
        String c2dmAvailable = res.getString(R.string.not_available_text);
        try {
            getPackageManager().getPackageInfo("com.android.vending", PackageManager.GET_GIDS);
            c2dmAvailable = res.getString(R.string.available_text);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.d(e.toString());
        }
        prefs.setSummary(c2dmAvailable);
        setResult();
    }

    /**
     * Values are read at call time, but setChecked runs later on the application handler.
     */
    private void updateBooleanPrefs(final int[] prefsIds) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        for (final int key : prefsIds) {
            final CheckBoxPreference checkBoxPreference = (CheckBoxPreference) getPreferenceScreen().findPreference(
                    getResources().getString(key)
            );
            final boolean prefValue = preferences.getBoolean(
                    getResources().getString(key),
                    false
            );
            Application.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    checkBoxPreference.setChecked(prefValue);
                }
            });
        }
    }

    /**
     * setValue runs on the application handler. If no value is stored, the empty string matches no
     * entry, so the summary falls back to the first entry's label.
     */
    private void updateListPrefs(final int[] prefsIds) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final android.content.res.Resources res = getResources();
        for (final int key : prefsIds) {
            final ListPreference listPreference = (ListPreference) findPreference(
                    res.getString(key)
            );
            final String prefValue = preferences.getString(
                    getResources().getString(key),
                    ""
            );
            try {
                Application.getHandler().post(new Runnable() {

                    @Override
                    public void run() {

                        listPreference.setValue(prefValue);
                        int indexOfValue = listPreference.findIndexOfValue(listPreference.getValue());
                        if (indexOfValue < 0) {
                            indexOfValue = 0;
                        }
                        setSummary(listPreference, (String) listPreference.getEntries()[indexOfValue]);

                    }
                });
            } catch (Exception e1) {
                Logger.d(e1.toString());
            }

        }
    }

    /**
     * Reads each key as a string and posts setText and the summary update to the application
     * handler. Secret keys keep their existing summary.
     */
    private void updateEditPrefs(final int[] prefsIds) {
        final SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(Application.getContext());
        final android.content.res.Resources res = getResources();
        for (final int key : prefsIds) {
            final EditTextPreference etPreference = (EditTextPreference) findPreference(res.getString(key));
            final String prefValue;
            try {
                //noinspection ResourceType
                prefValue = preferences.getString(getResources().getString(key), "");
            } catch (final ClassCastException e) {
                // the value may be stored as an int
                Logger.w(e);
                // A value stored as an int is shown as its decimal text, e.g. 1319 becomes "1319".
                // The continue statement skips the string path below.
                final int pref = preferences.getInt(getResources().getString(key), 0);
                final String prefValue1 = Integer.toString(pref);
                Application.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        etPreference.setText(prefValue1);
                        if (!passwords.contains(key)) {
                            setSummary(etPreference, etPreference.getText());
                        }
                    }
                });
                continue;
            }
            Application.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    etPreference.setText(prefValue);
                    if (!passwords.contains(key)) {
                        setSummary(etPreference, etPreference.getText());
                    }
                }
            });
        }
    }
}		/* end of class OldSettingsActivity */
