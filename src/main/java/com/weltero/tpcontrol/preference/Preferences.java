/*
 * Settings screen that loads the preference XML, shows each stored value as its summary, and flags
 * edits back to the launching screen. onCreate loads the XML, disables two destructive actions
 * while StartUPActivity.startTransfer is set, then attaches one shared change listener per
 * preference kind, using the three key-id arrays. A value change puts an "isChange" extra on this
 * activity's intent and sets RESULT_OK with that intent, so the caller learns about edits only
 * when the screen finishes. Every touch on the screen also updates StartUPActivity's last-touch
 * time.
 */
package com.weltero.tpcontrol.preference;

import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.MotionEvent;

import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.activity.StartUPActivity;
import com.weltero.tpcontrol.utils.StringUtils;

public class Preferences extends PreferenceActivity {

	private static final String TAG = Preferences.class.getSimpleName();

	/**
	 * Keys of text preferences; each must resolve to an EditTextPreference in R.xml.preferences,
	 * or the cast in setupEditPrefs throws.
	 */
	int[] editPrefsIds = { R.string.key_local_host, R.string.key_local_port,
			R.string.key_remote_host, R.string.key_remote_port,
			R.string.key_device_id, R.string.key_version,
			R.string.key_transfer_port, R.string.key_device_name,
			R.string.key_email, R.string.key_token };
	/**
	 * Keys that must resolve to ListPreference entries.
	 */
	int[] listEditPrefs = { R.string.key_inactivity_page_flip_time };
	/**
	 * Keys that must resolve to CheckBoxPreference entries; they only get the change listener, not
	 * a summary.
	 */
	int[] booleanPrefs = { R.string.key_keep_wifi_active,
			R.string.key_enable_3g, R.string.key_enable_auto_lock,
			R.string.key_button_hit, R.string.key_button_miss,
			R.string.key_developer_mode,
			R.string.key_enable_font_warnings,
			R.string.key_restore_all_settings,
			R.string.key_clear_user_pages };
	
	/**
	 * A null, non-text or empty value shows the "not set" summary and is not flagged as a change.
	 * Any other text becomes the summary and is flagged. Returning true lets the value be stored
	 * in every case.
	 */
	Preference.OnPreferenceChangeListener editPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			if (newValue == null	|| !(newValue instanceof CharSequence)	|| ((CharSequence) newValue).length() <= 0) {
				preference.setSummary(R.string.pref_is_not_set);
			} else {
				preference.setSummary((CharSequence) newValue);
				Preferences.this.getIntent().putExtra("isChange", true);
				setResult(RESULT_OK, Preferences.this.getIntent());
			}
			return true;
		}
	};
	Preference.OnPreferenceChangeListener listPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// A null or empty value skips the entry lookup below and leaves the result flag
			// untouched.
			if (newValue == null 
					|| (newValue instanceof CharSequence && ((CharSequence)newValue).length() == 0)) {
				preference.setSummary(R.string.pref_is_not_set);
				return true;
			}
			
			ListPreference listPreference = (ListPreference)preference;
			// Maps the new stored value to its display entry through its index among the entry
			// values; an entry whose text is "-1" is shown as "Never".
			CharSequence entry = listPreference.getEntries()[listPreference.findIndexOfValue((String)newValue)];
			if ("-1".equals(entry)) {
				preference.setSummary("Never");
			} else {			
				preference.setSummary(listPreference.getEntries()[listPreference.findIndexOfValue((String)newValue)]);
			}
			Preferences.this.getIntent().putExtra("isChange", true);
			setResult(RESULT_OK, Preferences.this.getIntent());
			
			return true;
		}
	};
	/**
	 * Only Boolean values mark a change; a valid value leaves the checkbox summary as it is.
	 */
	Preference.OnPreferenceChangeListener booleanPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			if (newValue == null || !(newValue instanceof Boolean)) {
				preference.setSummary(R.string.pref_is_not_set);
			} else {
				Preferences.this.getIntent().putExtra("isChange", true);
				setResult(RESULT_OK, Preferences.this.getIntent());
			}
			return true;
		}
	};

	/**
	 * Falls back to the "not set" text whenever StringUtils.isEmpty reports the value as empty.
	 */
	private void setSummary(Preference preference, String value) {
		if (!StringUtils.isEmpty(value)) {
			preference.setSummary(value);
		} else {
			preference.setSummary(R.string.pref_is_not_set);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		// While a transfer is running, clearing user pages and restoring all settings are
		// disabled; both keys must exist in the XML, or findPreference returns null here.
		if (StartUPActivity.startTransfer) {
			Preference clearUserPagesPref = findPreference(getResources().getString(
					R.string.key_clear_user_pages));
			Preference restoreAllSettingsPref = findPreference(getResources().getString(
					R.string.key_restore_all_settings));
			clearUserPagesPref.setEnabled(false);
			restoreAllSettingsPref.setEnabled(false);
		}
		
		// Must run after addPreferencesFromResource, because each setup method looks its
		// preferences up with findPreference.
		setupEditPrefs(editPrefsIds);
		setupListPrefs(listEditPrefs);
		setupBooleanPrefs(booleanPrefs);
	}

	
	// -------------------------------------------------------------------------
	// Override methods
	// -------------------------------------------------------------------------
	@Override
	protected void onResume() {
		Log.i(TAG, "protected void onResume(...)");
		super.onResume();
	}

	@Override
	protected void onStop() {
		Log.i(TAG, "protected void onStop(...)");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "protected void onDestroy(...)");
		super.onDestroy();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		Log.i(TAG, "public boolean dispatchTouchEvent()......");
		// Stamps the current time into StartUPActivity before the normal dispatch, so touches on
		// this screen are recorded there too.
		StartUPActivity.setLastTouchTime(System.currentTimeMillis());
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.i(TAG, "protected void onSaveInstanceState(...)");
		super.onSaveInstanceState(outState);
	}

	// -------------------------------------------------------------------------
	// Private methods
	// -------------------------------------------------------------------------
	private void setupEditPrefs(int[] editPrefsIds) {

		Resources r = getResources();

		for (int editPrefId : editPrefsIds) {
			EditTextPreference editPreference = (EditTextPreference) findPreference(r.getString(editPrefId));

			editPreference.setOnPreferenceChangeListener(editPreferenceChangeListener);
			// The initial summary shows the stored text, or "not set" when it is empty.
			setSummary(editPreference, editPreference.getText());
		}
	}

	private void setupListPrefs(int[] listPrefIds) {
		Resources r = getResources();

		for (int listPrefId : listPrefIds) {
			ListPreference listPreference = (ListPreference) findPreference(r.getString(listPrefId));
			listPreference.setOnPreferenceChangeListener(listPreferenceChangeListener);
			CharSequence entry = listPreference.getEntry();
			if ("-1".equals(entry)) {
				listPreference.setSummary("Never");
			} else {
				// getEntry is null when the stored value matches no entry; the raw stored value is
				// then shown instead.
				setSummary(listPreference, entry == null ? listPreference.getValue() : entry.toString());
			}
		}
	}

	private void setupBooleanPrefs(int[] booleanPrefs) {
		Resources r = getResources();
		for (int booleanPref : booleanPrefs) {
			CheckBoxPreference boolPreference = (CheckBoxPreference) findPreference(r.getString(booleanPref));
			boolPreference.setOnPreferenceChangeListener(booleanPreferenceChangeListener);
		}
	}

}
