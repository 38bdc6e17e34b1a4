/*
 * Runs a settings screen on PreferenceActivity whose headers come from the settings_headers XML
 * resource, with the DeveloperFragment header removed before the list is shown. Screens under
 * 600dp wide are single-pane, and there getIntent opens EmptyFragment and passes the original
 * intent as an argument. currentHeader and parentHeader hold the breadcrumb title and the parent
 * link; they survive recreation through the saved instance state and are cleared by any header
 * switch made outside this class. switchToParent reads the parent's fragment and title from
 * activity meta-data, then stores the grandparent as the next parent.
 */
package com.weltero.tpcontrol.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ListAdapter;

import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.fragments.settings.DeveloperFragment;
import com.weltero.tpcontrol.fragments.settings.EmptyFragment;
import com.weltero.tpcontrol.utils.Logger;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public final class SettingsActivity extends PreferenceActivity {

    /**
     * Meta-data keys read from the ActivityInfo of the activity named by a parent header in
     * switchToParent.
     */
    private static final String META_DATA_KEY_FRAGMENT_CLASS =
            "settings.FRAGMENT_CLASS";

    private static final String META_DATA_KEY_PARENT_FRAGMENT_CLASS =
            "settings.PARENT_FRAGMENT_CLASS";

    private static final String META_DATA_KEY_PARENT_TITLE =
            "settings.PARENT_FRAGMENT_TITLE";

    private static final String SAVE_KEY_CURRENT_HEADER =
            "settings.CURRENT_HEADER";

    private static final String SAVE_KEY_PARENT_HEADER =
            "settings.PARENT_HEADER";

    /**
     * Header whose title fills the breadcrumb; restored in onCreate after super.onCreate and
     * nulled by non-local switchToHeader calls.
     */
    private PreferenceActivity.Header currentHeader;

    /**
     * Own copy of the header list, so setListAdapter can filter it without touching the base class
     * list.
     */
    private List<PreferenceActivity.Header> headers;

    /**
     * While true, switchToHeader keeps currentHeader and parentHeader instead of clearing them.
     */
    private boolean mInLocalHeaderSwitch;

    private PreferenceActivity.Header parentHeader;

    @Override
    public Intent getIntent() {
        Intent superIntent = super.getIntent();
        Intent modIntent = superIntent;
        if (!onIsMultiPane()) {
            // Single-pane: show the empty fragment by default
            modIntent = new Intent(superIntent);
            modIntent.putExtra(EXTRA_SHOW_FRAGMENT, EmptyFragment.class.getName());
            // The extras are copied so that adding the "intent" entry leaves the original intent's
            // Bundle unchanged.
            Bundle args = superIntent.getExtras();
            if (args != null) {
                args = new Bundle(args);
            } else {
                args = new Bundle();
            }
            args.putParcelable("intent", superIntent);
            modIntent.putExtra(EXTRA_SHOW_FRAGMENT_ARGUMENTS, args);
        }
        return modIntent;
    }

    @Override
    public boolean onIsMultiPane() {
        final DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Width in dp, rounded: 1080px at density 2.625 gives 411, so single-pane; 1600px at
        // density 2.0 gives 800, so multi-pane.
        return (Math.round(metrics.widthPixels / metrics.density)) >= 600;
    }

    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        loadHeadersFromResource(R.xml.settings_headers, target);
        headers = new ArrayList<>(target);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class may call onGetInitialHeader and switchToHeader during creation; the flag
        // stops that switch from clearing the header just recorded.
        mInLocalHeaderSwitch = true;

        super.onCreate(savedInstanceState);
        mInLocalHeaderSwitch = false;

        // Restored only after super.onCreate, so nothing the base class does during creation
        // overwrites the saved values.
        if (savedInstanceState != null) {
            currentHeader =
                    savedInstanceState.getParcelable(SAVE_KEY_CURRENT_HEADER);

            parentHeader =
                    savedInstanceState.getParcelable(SAVE_KEY_PARENT_HEADER);

            if (currentHeader != null) {
                showBreadCrumbs(currentHeader.title, null);
            }
        }

        if (parentHeader != null) {
            // At this point parentHeader can only have come from the saved state.
            setParentTitle(parentHeader.title, null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // parentHeader is read at click time, so after switchToParent replaces it a
                    // later click goes one level higher; its fragment field holds an activity
                    // class name.
                    switchToParent(parentHeader.fragment);
                }
            });
        }

        if (onIsMultiPane()) {
            getActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }

    /**
     * Switch to parent fragment and store the grand parent's info.
     * @param className name of the activity wrapper for the parent fragment.
     */
    private void switchToParent(String className) {
        // The class name is resolved as an activity in this app's own package.
        final ComponentName cn = new ComponentName(this, className);
        PackageManager packageManager = getPackageManager();
        try {
            ActivityInfo parentActivity =
                    packageManager.getActivityInfo(cn, PackageManager.GET_META_DATA);

            // Activities without meta-data are ignored, leaving both headers unchanged.
            if (parentActivity != null && parentActivity.metaData != null) {
                final String fragmentClass =
                        parentActivity.metaData.getString(META_DATA_KEY_FRAGMENT_CLASS);
                CharSequence fragmentTitle = parentActivity.loadLabel(packageManager);

                PreferenceActivity.Header target = new PreferenceActivity.Header();
                target.fragment = fragmentClass;
                target.title = fragmentTitle;

                // Set before the switch; the local switch keeps it instead of nulling it.
                currentHeader = target;
                switchToHeaderLocal(target);

                // The parent becomes the grandparent described in the same meta-data, so the next
                // parent click climbs another level.
                parentHeader = new PreferenceActivity.Header();
                parentHeader.fragment =
                        parentActivity.metaData.getString(META_DATA_KEY_PARENT_FRAGMENT_CLASS);
                parentHeader.title =
                        parentActivity.metaData.getString(META_DATA_KEY_PARENT_TITLE);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown activity name is only logged and the state stays as it was.
            Logger.w(e);
        }
    }

    /**
     * Just like {@link #switchToHeader(PreferenceActivity.Header)}, but does not clear parents.
     * @param header the Header to switch to
     */
    private void switchToHeaderLocal(PreferenceActivity.Header header) {
        mInLocalHeaderSwitch = true;
        switchToHeader(header);
        mInLocalHeaderSwitch = false;
    }

    @Override
    public void switchToHeader(PreferenceActivity.Header target) {
        // Switches from outside this class, such as a header tap, drop the breadcrumb parent
        // chain.
        if (!mInLocalHeaderSwitch) {
            currentHeader = null;
            parentHeader = null;
        }
        super.switchToHeader(target);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        final boolean isLaunchedFromHistory = (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
        // Only in multi-pane with headers visible, and not for history relaunches, does a new
        // intent reset the right pane to EmptyFragment.
        if (!isLaunchedFromHistory && !onIsHidingHeaders() && onIsMultiPane()) {
            switchToHeaderLocal(onGetInitialHeader());
        }
    }

    @Override
    public PreferenceActivity.Header onGetInitialHeader() {
        PreferenceActivity.Header header = new PreferenceActivity.Header();
        header.fragment = EmptyFragment.class.getName();
        header.title = getTitle();
        // Uses the overridden getIntent, so in single-pane these arguments already include the
        // EmptyFragment extras.
        header.fragmentArguments = getIntent().getExtras();
        currentHeader = header;
        return header;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Makes the base class rebuild its headers, so onBuildHeaders runs again and replaces the
        // headers copy.
        invalidateHeaders();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Null headers are left out, and onCreate then reads them back as null.
        if (currentHeader != null) {
            outState.putParcelable(SAVE_KEY_CURRENT_HEADER, currentHeader);
        }
        if (parentHeader != null) {
            outState.putParcelable(SAVE_KEY_PARENT_HEADER, parentHeader);
        }
    }

    @Override
    public void setListAdapter(ListAdapter adapter) {
        // Ignore adapter provided by PreferenceActivity and use our own
        if (headers == null) {
            // Fallback for when onBuildHeaders has not run: the headers are taken from the adapter
            // that the base class supplies.
            headers = new ArrayList<>();
            for (int i = 0; i < adapter.getCount(); i++) {
                Header header = (Header) adapter.getItem(i);
                headers.add(header);
            }
        }
        // Iterate to find the developer settings fragment and remove it
        // from the headers to keep it hidden from the user
        final String key = DeveloperFragment.class.getName();
        // Only the first matching header is removed; a later call on the same list finds nothing
        // more to remove.
        for (int i = 0; i < headers.size(); i++) {
            Header header = headers.get(i);
            if (key.equals(header.fragment)) {
                headers.remove(i);
                break;
            }
        }
        super.setListAdapter(new com.weltero.tpcontrol.preference.HeaderAdapter(this, headers));
    }

}
