/*
 * Runs a popup overlay that lists named connection profiles and shows a "Not Connected" bar,
 * deciding which parts to show from three static flags and the prompt-hosts preference. show()
 * refreshes the adapter, sets the visibility of the list and the bar, and then either closes the
 * view or posts a delayed fade-in. Picking a profile makes it active, updates the device identity
 * used in search answers and asks the network config to restart. A delayed runnable then re-runs
 * show() while the view is still disconnected and visible. The static flags are shared by all
 * instances and are cleared only through init().
 */
package com.weltero.tpcontrol.view.profiles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.file.ResourceManager;
import com.weltero.tpcontrol.net.NetLinxNetworkManager;
import com.weltero.tpcontrol.preference.CurrentPreferences;
import com.weltero.tpcontrol.tptransfer.answers.AnswerSearchV1;
import com.weltero.tpcontrol.utils.Logger;

public class ProfilesView extends LinearLayout implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Fills the canvas black, then draws the bitmap anchored to the bottom of the bounds at y =
     * bounds.bottom - bitmap height. For example, a bottom of 400 and a 100-pixel bitmap draw it
     * at y 300, with black above.
     */
    private Drawable gradientBg = new BitmapDrawable(ResourceManager.getInstance().getBitmap(R.drawable.profiles_list_gradient)) {
        public void draw(Canvas canvas) {
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(getBitmap(), 0, gradientBg.getBounds().bottom - getBitmap().getHeight(), getPaint());
        }

        // A zero intrinsic height means this background adds no minimum height to the wrapper, so
        // the bitmap's size never stretches it.
        public int getIntrinsicHeight() {
            return 0;
        }
    };

    private ListView profilesList;
    private LinearLayout listWrapper;
    private View rightCorner;
    private CurrentPreferences preferences;
    private ProfilesAdapter adapter;
    /**
     * The config's restart flag on this singleton is the only way this view asks for a
     * reconnection.
     */
    private NetLinxNetworkManager netManager = NetLinxNetworkManager.getInstance();
    private ImageButton notConnectedButton;
    private Animation fadeInAnimation;

    /**
     * These flags are static, so every instance and any outside code share them. show() reads them
     * each time it runs.
     */
    public static boolean isDisconnected = false;
    public static boolean isProfileConfirmed = false;
    public static boolean isDisconnectionConfirmed = false;

    /**
     * Reset all static fields information
     */
    public static void init() {
        isDisconnected = false;
        isProfileConfirmed = false;
        isDisconnectionConfirmed = false;
    }

    public ProfilesView(Context context) {
        super(context);
        AppContext appContext = AppContext.getInstance();
        preferences = appContext.getCurrentPreferences();

        LayoutInflater.from(context).inflate(R.layout.profiles_popup, this);

        findViewById(R.id.gradient_wrapper).setBackgroundDrawable(gradientBg);

        notConnectedButton = (ImageButton) findViewById(R.id.not_connected);
        profilesList = (ListView) findViewById(R.id.profiles_list);

        listWrapper = (LinearLayout) findViewById(R.id.list_wrapper);
        rightCorner = findViewById(R.id.right_corner);

        notConnectedButton.setOnClickListener(this);

        // The adapter starts with the profiles known at construction. show() reloads them on every
        // call.
        adapter = new ProfilesAdapter(context, preferences.getNamedProfiles());
        profilesList.setOnItemClickListener(this);
        profilesList.setAdapter(adapter);

        fadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);

        // The view starts invisible and becomes visible only through showView().
        setVisibility(INVISIBLE);
    }

    public void show() {
        adapter.setProfiles(preferences.getNamedProfiles());

        boolean isProfileListShown;

        // For example, with prompting on, a connected but unconfirmed state shows the list. With
        // prompting off, a disconnected state that has a single profile hides the list and shows
        // only the bar.
        if (preferences.getPromptHosts()) {
            // If the profile prompt preference is enabled (preference shows the Profile Switcher), check states
            isProfileListShown = isDisconnected || !isProfileConfirmed;
        } else {
            // If the profile prompt preference is disabled (Profile Switcher will only show when disconnected), check if alternate profiles exist
            isProfileListShown = isDisconnected && profilesList.getAdapter().getCount() > 1;
        }

        setProfilesListVisibility(isProfileListShown);
        setConnectionButtonVisibility(isDisconnected);

        // Close the view when neither the list nor the "Not Connected" bar is shown
        if (!isDisconnected && !isProfileListShown) {
            closeView();
        } else {
            // Show the view after a quick delay
            postDelayed(showAction, getResources().getInteger(R.integer.profiles_delay));
        }
    }

    // closeView cancels a show that is still pending
    private final Runnable showAction = new Runnable() {
        @Override
        public void run() {
            showView();
        }
    };

    /**
     * Only the "Not Connected" button registers this listener, so a click records that the
     * disconnection was acknowledged.
     */
    public void onClick(View view) {
        isDisconnectionConfirmed = true;
        closeView();
    }

    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (view != null && view instanceof ProfileListItem) {
            // Either branch marks the profile as confirmed and hides the list. Only the true
            // branch also shows the bar, reloads the profiles and device identity, and always
            // requests a restart. The false branch requests a restart only when the config is not
            // working.
            if (preferences.setActiveProfile(((ProfileListItem) view).profile.getNumber())) {
                isProfileConfirmed = true;
                setConnectionButtonVisibility(true);
                setProfilesListVisibility(false);
                final ProfilesAdapter adapter = (ProfilesAdapter) profilesList.getAdapter();
                adapter.setProfiles(preferences.getNamedProfiles());

                // Update the device info used in search answers
                Short deviceID;
                try {
                    // Short.valueOf throws for non-numeric text and for values outside the short
                    // range, such as "40000". Both cases fall back to 11001.
                    deviceID = Short.valueOf(preferences.getDeviceId());
                } catch (NumberFormatException e) {
                    Logger.w(e.toString());
                    deviceID = 11001;
                }
                AnswerSearchV1.setDeviceID(deviceID);
                AnswerSearchV1.setDeviceWCName(preferences.getDeviceName());
                // makeDeviceName reads the name stored by the previous call, so setDeviceWCName
                // must come first.
                AnswerSearchV1.makeDeviceName(AnswerSearchV1.getDeviceWCName(), preferences.getDeviceId(), preferences.getVersion());

                // Reinitialize the connection
                netManager.getConfig().setRestart(true);
            } else {
                // Reinitialize the connection if it is not currently running
                if (!netManager.getConfig().isWork()) {
                    netManager.getConfig().setRestart(true);
                }

                isProfileConfirmed = true;
                setProfilesListVisibility(false);
            }

            // Refresh the profile switcher after some delay if still disconnected
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs 5000 ms after a selection. It re-runs show() only if the view is still
                    // disconnected and visible, so a view that was closed in the meantime is not
                    // reopened.
                    if (isDisconnected && getVisibility() == View.VISIBLE) {
                        show();
                    }
                }
            }, 5000);
        }
    }

    /**
     * Consumes every touch so that nothing reaches the views beneath the overlay.
     */
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    /**
     * Set component backgrounds according to the current visibility of the profile switcher parts.
     */
    public void updateView() {
        // When both parts are visible, each gets its paired background. A part shown on its own
        // gets the standalone background.
        if (notConnectedButton.getVisibility() == View.VISIBLE) {
            listWrapper.setBackgroundResource(R.drawable.profiles_content_bottom_bg);
        } else {
            listWrapper.setBackgroundResource(R.drawable.profiles_content_bg);
        }
        if (listWrapper.getVisibility() == View.VISIBLE) {
            notConnectedButton.setBackgroundResource(R.drawable.profiles_content_top_bg);
        } else {
            notConnectedButton.setBackgroundResource(R.drawable.profiles_content_bg);
        }
    }

    /**
     * "Not Connected" bar visibility
     *
     * @param isShown TRUE - visible; FALSE - gone
     */
    private void setConnectionButtonVisibility(boolean isShown) {
        notConnectedButton.setVisibility(isShown ? VISIBLE : GONE);
        updateView();
        notConnectedButton.invalidate();
    }

    /**
     * Profiles list visibility
     *
     * @param isShown TRUE - visible; FALSE - gone
     */
    private void setProfilesListVisibility(boolean isShown) {
        listWrapper.setVisibility(isShown ? VISIBLE : GONE);
        // The corner piece always follows the list's visibility.
        rightCorner.setVisibility(isShown ? VISIBLE : GONE);
        updateView();
        listWrapper.invalidate();
        rightCorner.invalidate();
    }

    /**
     * Show the profiles view with a quick animation.
     */
    private void showView() {
        // Fades in only when nothing is showing and no fade is in progress. If the animation has
        // started but not ended, the call is skipped instead of restarting it.
        if (isFullyHidden() && (!fadeInAnimation.hasStarted() ||
                (fadeInAnimation.hasStarted() && fadeInAnimation.hasEnded()))) {
            setVisibility(VISIBLE);
            setAnimation(fadeInAnimation);
            // Resetting before start lets an animation that has already ended replay from its
            // beginning.
            fadeInAnimation.reset();
            fadeInAnimation.start();
        }
    }

    /**
     * Retrieves whether or not the profiles view is fully hidden.
     *
     * @return TRUE if fully hidden; FALSE if not.
     */
    private boolean isFullyHidden() {
        // Counts as hidden when the view itself is not visible or when both the bar and the list
        // are not visible, even if the view is.
        return getVisibility() != VISIBLE || (notConnectedButton.getVisibility() != VISIBLE && listWrapper.getVisibility() != VISIBLE);
    }

    /**
     * Hide the profiles view.
     */
    public void closeView() {
        removeCallbacks(showAction);
        // INVISIBLE keeps the view's layout space, and isFullyHidden() then returns true, so the
        // next showView() can fade it in again.
        setVisibility(INVISIBLE);
    }

}
