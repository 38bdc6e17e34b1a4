/*
 * Adapter that holds its own list filled from the named profiles in preferences and renders each
 * as a ProfileListItem. Rows call update after changing preferences, which reloads the list and
 * invalidates the views so every row is rebound.
 */
package com.weltero.tpcontrol.view.profiles;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.prefs.Preferences;
import com.weltero.tpcontrol.prefs.Profile;

import java.util.ArrayList;

public class ProfilesAdapter extends BaseAdapter {

    private static final boolean DEBUG = false;
    private Context context;
    private final Preferences preferences;
    private ArrayList<Profile> profiles = new ArrayList<>();

    public ProfilesAdapter(final Context context) {
        this.context = context;
        preferences = Application.getPreferences();
        profiles.addAll(preferences.getNamedProfiles());
    }

    @Override
    public int getCount() {
        return profiles.size();
    }

    @Override
    public Object getItem(int position) {
        return profiles.get(position);
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public long getItemId(int position) {
        // The profile number serves as the item id; ids are declared unstable.
        return profiles.get(position).number;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ProfileListItem profileItem;
        // New rows get this adapter as their tag for click handling; recycled rows keep it and are
        // only rebound.
        if (convertView == null) {
            profileItem = new ProfileListItem(context, profiles.get(position));
            profileItem.setTag(this);
        } else {
            profileItem = (ProfileListItem) convertView;
            profileItem.bind(profiles.get(position));
        }
        return profileItem;
    }

    public void update() {
        profiles.clear();
        profiles.addAll(preferences.getNamedProfiles());
        notifyDataSetInvalidated();
    }
}
