/*
 * List row for one profile that shows its numbered title, a default-profile checkbox and, when the
 * profile's system license file exists, a checkbox for using it. Clicks write the choice to
 * preferences and then call update on the ProfilesAdapter stored in the row's tag, which reloads
 * the list and rebinds every row.
 */
package com.weltero.tpcontrol.view.profiles;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.prefs.Preferences;
import com.weltero.tpcontrol.prefs.Profile;

import java.io.File;

public class ProfileListItem extends LinearLayout implements View.OnClickListener {

    public Profile profile;
    private final Preferences preferences;
    private final TextView profileName;
    private final CheckBox isDefaultProfile;
    private final CheckBox useSysLicTp4;

    public ProfileListItem(final Context context, final Profile profile) {
        super(context);

        preferences = Application.getPreferences();
        LayoutInflater.from(context).inflate(R.layout.profile_list_item, this);
        profileName = (TextView) findViewById(R.id.title);
        isDefaultProfile = (CheckBox) findViewById(R.id.checkbox);
        useSysLicTp4 = (CheckBox) findViewById(R.id.sys_lic);
        bind(profile);
        isDefaultProfile.setOnClickListener(this);
        useSysLicTp4.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The tag is set by ProfilesAdapter.getView when the row is created; recycled rows keep
        // it.
        final ProfilesAdapter adapter = (ProfilesAdapter) getTag();

        switch (v.getId()) {
            case R.id.sys_lic:
                preferences.setUseSysTp4File(profile.id, useSysLicTp4.isChecked());
                adapter.update();
                break;
            // A click toggles the box, so it is forced back to checked in both branches; the
            // default can only be moved to another profile, never unset. Choosing a new default
            // calls update so the previous default row is unchecked.
            case R.id.checkbox:
                if (profile.id != preferences.getDefaultProfile()) {
                    isDefaultProfile.setChecked(true);
                    preferences.setDefaultProfile(profile.id);
                    adapter.update();
                } else {
                    isDefaultProfile.setChecked(true);
                }
                break;
        }
    }

    public void bind(final Profile profile) {
        this.profile = profile;
        final Resources resources = getResources();

        assert resources != null;

        String profileTitle;

        // Title example: with an empty name, number 3 and the profile active, the text is
        // profile_empty_naming with 3, wrapped in profile_active_naming, then formatted with 3 by
        // profile_title_naming.
        if (TextUtils.isEmpty(profile.name)) {
            profileTitle = resources.getString(R.string.profile_empty_naming, profile.number);
        } else {
            profileTitle = profile.name;
        }

        if (profile.id == preferences.getActiveProfile()) {
            profileTitle = resources.getString(R.string.profile_active_naming, profileTitle);
        }

        profileName.setText(resources.getString(R.string.profile_title_naming, profile.number, profileTitle));
        isDefaultProfile.setChecked(profile.id == preferences.getDefaultProfile());
        // Resource 0 clears the background of a recycled row that was active before.
        setBackgroundResource(profile.id == preferences.getActiveProfile() ? R.drawable.active_profile : 0);
        useSysLicTp4.setVisibility(!hasSLTp4(profile) ? View.GONE : View.VISIBLE);
        useSysLicTp4.setChecked(profile.useSysLicTp4);
    }

    /**
     * True only when sysLicDir is non-empty and names a directory under the tp4 files dir that
     * holds a regular file named system_license.tp4.
     */
    private boolean hasSLTp4(Profile profile) {
        boolean result = false;
        final String dirName = profile.sysLicDir;
        if (!TextUtils.isEmpty(dirName)) {
            final File sysDir = new File(Application.getTp4FilesDir(), dirName);
            if (sysDir.exists() && sysDir.isDirectory()) {
                final File sysTp4 = new File(sysDir, "system_license.tp4");
                if (sysTp4.exists() && sysTp4.isFile()) {
                    result = true;
                }
            }
        }
        return result;
    }
}
