/*
 * Shows a popup over the panel UI where the user picks the active profile and acknowledges a lost
 * connection. What is visible depends on four flags: disconnected, profile confirmed,
 * disconnection confirmed and listener appeared, and these survive recreation through the
 * saved-state bundle. show(), hide() and update() set the flags and call updateVisibility, which
 * picks which of the connection button and the profile list to show, then either posts showAction
 * after a resource delay or closes the popup. View fields are nulled in onDestroyView, so the
 * view-touching entry points check rootLayout before doing anything.
 */
package com.weltero.tpcontrol.view.profiles;

import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.fragments.TasksFragment;
import com.weltero.tpcontrol.prefs.Preferences;
import com.weltero.tpcontrol.prefs.Profile;
import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.utils.Logger;

public final class ProfilesFragment extends Fragment {
    /**
     * Bundle keys, one for each flag written in onSaveInstanceState and read back in onCreate.
     */
    private final static String IS_DISCONNECTED = "isDisconnected";
    private final static String IS_PROFILE_CONFIRMED = "isProfileConfirmed";
    private final static String IS_DISCONNECTION_CONFIRMED = "isDisconnectedConfirmed";
    private final static String IS_LISTENER_APPEAR = "isListenerAppear";

    private Tp4Player tp4Player;

    /**
     * True while the connection is down; show() sets it and hide() clears it.
     */
    private boolean isDisconnected;
    private boolean isProfileConfirmed;
    private boolean isDisconnectionConfirmed = false;
    /**
     * Stays false until show() or hide() has been called at least once; until then update() and
     * showForce() do nothing.
     */
    private boolean isListenerAppear = false;

    /**
     * Posted with a delay by updateVisibility and showForce; closeView removes it so that a
     * pending show cannot reopen a popup that was just closed.
     */
    private final Runnable showAction = new Runnable() {
        @Override
        public void run() {
            showView();
        }
    };

    private Preferences preferences = Application.getPreferences();

    private View rootLayout;
    private ListView profilesList;
    private LinearLayout listWrapper;
    private View rightCorner;
    private ImageButton notConnectedButton;

    private ProfilesAdapter adapter;
    private ObjectAnimator fadeInAnimation;
    private ImageButton qrcButton;

    /**
     * Only showQRCpopup uses this player, so it must be set before the QR button is clicked.
     */
    public void setTP4Player(Tp4Player tp4Player) {
        this.tp4Player = tp4Player;
    }

    public ProfilesFragment() {

    }

    /**
     * Puts the popup in the "disconnected, nothing acknowledged" state, so a new fragment treats
     * the link as down until hide() reports otherwise.
     */
    public void clear() {
        isDisconnected = true;
        isProfileConfirmed = false;
        isDisconnectionConfirmed = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start resets the flags through clear(); a recreated fragment restores all four
        // flags, defaulting each to false.
        if (savedInstanceState == null) {
            clear();
            isListenerAppear = false;
        } else {
            isDisconnected = savedInstanceState.getBoolean(IS_DISCONNECTED, false);
            isProfileConfirmed = savedInstanceState.getBoolean(IS_PROFILE_CONFIRMED, false);
            isDisconnectionConfirmed = savedInstanceState.getBoolean(IS_DISCONNECTION_CONFIRMED, false);
            isListenerAppear = savedInstanceState.getBoolean(IS_LISTENER_APPEAR, false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(IS_DISCONNECTED, isDisconnected);
        outState.putBoolean(IS_PROFILE_CONFIRMED, isProfileConfirmed);
        outState.putBoolean(IS_DISCONNECTION_CONFIRMED, isDisconnectionConfirmed);
        outState.putBoolean(IS_LISTENER_APPEAR, isListenerAppear);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootLayout = inflater.inflate(R.layout.profiles_popup, container, false);
        assert rootLayout != null;

        Context context = rootLayout.getContext();

        assert context != null;
        final Resources resources = context.getResources();
        // black fill with the gradient bitmap pinned to the bottom edge
        final Drawable gradientBg = new BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.profiles_list_gradient)) {
            @Override
            public void draw(Canvas canvas) {
                canvas.drawColor(0xFF000000);
                canvas.drawBitmap(getBitmap(), 0F, getBounds().bottom - getBitmap().getHeight(), getPaint());
            }

            @Override
            public int getIntrinsicHeight() {
                return 0;
            }
        };
        View gradientWrapper = rootLayout.findViewById(R.id.gradient_wrapper);
        gradientWrapper.setBackgroundDrawable(gradientBg);

        ImageView iconView = (ImageView)rootLayout.findViewById(R.id.icon);
        // Tapping any header element counts as accepting the current profile. The popup closes and
        // the task notification is hidden; the five listeners that follow do the same thing.
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isProfileConfirmed = true;
                closeView();
                Application.getTasksFragment().hideNotif();
            }
        });

        TextView titleView = (TextView)rootLayout.findViewById(R.id.title);
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isProfileConfirmed = true;
                closeView();
                Application.getTasksFragment().hideNotif();
            }
        });

        ImageView separator1View = (ImageView)rootLayout.findViewById(R.id.separator1);
        separator1View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isProfileConfirmed = true;
                closeView();
                Application.getTasksFragment().hideNotif();
            }
        });

        TextView profileColumnTitleView = (TextView)rootLayout.findViewById(R.id.profile_column_title);
        profileColumnTitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isProfileConfirmed = true;
                closeView();
                Application.getTasksFragment().hideNotif();
            }
        });

        TextView defaultColumnTitleView = (TextView)rootLayout.findViewById(R.id.default_column_title);
        defaultColumnTitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isProfileConfirmed = true;
                closeView();
                Application.getTasksFragment().hideNotif();
            }
        });

        ImageView separator2View = (ImageView)rootLayout.findViewById(R.id.separator2);
        separator2View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isProfileConfirmed = true;
                closeView();
                Application.getTasksFragment().hideNotif();
            }
        });

        notConnectedButton = (ImageButton)rootLayout.findViewById(R.id.not_connected);
        profilesList = (ListView)rootLayout.findViewById(R.id.profiles_list);
        listWrapper = (LinearLayout)rootLayout.findViewById(R.id.list_wrapper);
        rightCorner = rootLayout.findViewById(R.id.right_corner);

        // Acknowledges both the disconnection and the profile, so a later updateVisibility shows
        // neither the button nor, when prompting is on, the list.
        notConnectedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Application.getTasksFragment().hideNotif();
                isDisconnectionConfirmed = true;
                isProfileConfirmed = true;

                closeView();
            }
        });

        qrcButton = (ImageButton)rootLayout.findViewById(R.id.qrc_icon);
        qrcButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showQRCpopup();
            }
        });

        adapter = new ProfilesAdapter(context);
        profilesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only rows that are ProfileListItem are handled, because the profile is read from
                // the row view.
                if (view instanceof ProfileListItem) {
                    ProfileListItem item = (ProfileListItem)view;
                    Profile profile = item.profile;
                    isProfileConfirmed = true;

                    // Profiles are compared by id. Choosing a different profile stores it, hides
                    // the list, refreshes the adapter and has the player's NetLinx manager apply
                    // the new settings; applySettings is skipped while the tasks fragment has no
                    // player. Choosing the same profile only hides the list.
                    if (preferences.getActiveProfile() != profile.id) {
                        preferences.setActiveProfile(profile.id);
                        setProfilesListVisibility(false);

                        ProfilesAdapter adapter = ((ProfilesAdapter)profilesList.getAdapter());
                        adapter.update();
                        Tp4Player tp4Player = Application.getTasksFragment().getTp4Player();
                        if (tp4Player != null) {
                            tp4Player.netLinxManager.applySettings();
                        }
                    } else { // profile the same
                        setProfilesListVisibility(false);
                    }
                    // re-check visibility later if still disconnected
                    rootLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isDisconnected && rootLayout != null && rootLayout.getVisibility() == View.VISIBLE) {
                                updateVisibility();
                            }
                        }
                    }, 5000);
                    Application.getTasksFragment().hideNotif();
                }
            }
        });
        profilesList.setAdapter(adapter);
        fadeInAnimation = (ObjectAnimator)AnimatorInflater.loadAnimator(context, R.animator.fade_in);

        return rootLayout;
    }

    @Override
    public void onPause() {
        // Clears both confirmations so that the update() called from onResume can show the popup
        // again.
        super.onPause();
        isDisconnectionConfirmed = false;
        isProfileConfirmed = false;
    }

    @Override
    public void onDestroyView() {
        // Drops every view reference; afterwards the rootLayout checks turn the public methods
        // into no-ops until the next onCreateView.
        super.onDestroyView();
        rootLayout = null;
        profilesList = null;
        listWrapper = null;
        notConnectedButton = null;
        rightCorner = null;
        fadeInAnimation = null;
        adapter = null;
    }

    /**
     * Connection restored: clears the disconnection acknowledgement so that the next disconnect
     * shows the button again.
     */
    public void hide() {
        isListenerAppear = true;
        isDisconnectionConfirmed = false;
        isDisconnected = false;

        updateVisibility();
    }

    /**
     * Connection lost: resets the profile confirmation so the list can be offered again.
     */
    public void show() {
        isListenerAppear = true;
        isDisconnected = true;
        isProfileConfirmed = false;

        updateVisibility();
    }

    public void update() {
        if (isListenerAppear)
            updateVisibility();
    }

    @Override
    public void onResume() {
        super.onResume();
        update();
    }

    /**
     * Skips the confirmation flags and always shows the list; the connection button appears only
     * while disconnected.
     */
    public void showForce() {
        if (isListenerAppear && rootLayout != null) {
            adapter.update();
            boolean isConnectionButtonVisible = isDisconnected;
            isProfileConfirmed = false;
            isDisconnectionConfirmed = false;

            setConnectionButtonVisibility(isConnectionButtonVisible);
            setProfilesListVisibility(true);
            rootLayout.postDelayed(showAction, getResources().getInteger(R.integer.profiles_delay));
        }
    }

    public void forceClose() {
        closeView();
    }

    /**
     * With prompting on, the list stays up until a profile is confirmed or while the button shows.
     * Example: disconnected and nothing confirmed gives button true and list true, so showAction
     * is posted. With prompting off, the list shows only alongside the button and only if the
     * adapter has rows. Example: disconnected with 0 profiles gives button true and list false, so
     * it is still posted. Connected gives both false, so closeView runs.
     */
    private void updateVisibility() {
        if (rootLayout != null) {
            adapter.update();
            // check if have ability to hide
            boolean isConnectionButtonVisible = isDisconnected && !isDisconnectionConfirmed;
            boolean isProfilesListVisible;
            if (preferences.isPromptForProfiles())
                isProfilesListVisible = isConnectionButtonVisible || !isProfileConfirmed;
            else
                isProfilesListVisible = isConnectionButtonVisible && profilesList.getAdapter().getCount() > 0;

            setConnectionButtonVisibility(isConnectionButtonVisible);
            setProfilesListVisibility(isProfilesListVisible);

            if (isConnectionButtonVisible || isProfilesListVisible)
                rootLayout.postDelayed(showAction, getResources().getInteger(R.integer.profiles_delay));
            else {
                closeView();
            }
        }
    }

    private void setProfilesListVisibility(boolean isShown) {
        // The corner view follows the list so they appear and disappear together.
        listWrapper.setVisibility(isShown ? View.VISIBLE : View.GONE);
        rightCorner.setVisibility(isShown ? View.VISIBLE : View.GONE);
        // updateView is called here because the backgrounds depend on both the button's and the
        // list's visibility.
        updateView();

        listWrapper.invalidate();
        rightCorner.invalidate();
    }

    /**
     * When the button and the list are both visible, the button gets the top piece and the list
     * the bottom piece so they join into one panel; each otherwise gets the standalone background.
     */
    private void updateView() {
        if (notConnectedButton.getVisibility() == View.VISIBLE) {
            listWrapper.setBackgroundResource(R.drawable.profiles_content_bottom_bg);
        } else {
            listWrapper.setBackgroundResource(R.drawable.profiles_content_bg);
        }

        boolean isListVisible = listWrapper.getVisibility() == View.VISIBLE;
        if (isListVisible) {
            notConnectedButton.setBackgroundResource(R.drawable.profiles_content_top_bg);
        } else {
            notConnectedButton.setBackgroundResource(R.drawable.profiles_content_bg);
        }

        // Whenever the list is not visible, the tasks fragment is asked to load the current TP4
        // panel.
        if (!isListVisible)
            Application.getTasksFragment().loadActualTp4();
    }

    private void setConnectionButtonVisibility(boolean isShown) {
        notConnectedButton.setVisibility(isShown ? View.VISIBLE : View.GONE);
        updateView();
        notConnectedButton.invalidate();
    }

    /**
     * Hides the popup at once and cancels any pending delayed show.
     */
    private void closeView() {
        if (rootLayout != null) {
            rootLayout.setVisibility(View.GONE);
            rootLayout.removeCallbacks(showAction);
        }
    }

    /**
     * Outside PANEL_UI the popup is hidden instead of shown. Inside it, the fade starts only when
     * the popup is fully hidden and no fade is already running, so repeated posts of showAction do
     * not restart the animation.
     */
    private void showView() {
        if (rootLayout != null) {
            TasksFragment.ViewState viewState = Application.getTasksFragment().getViewState();
            if (viewState == TasksFragment.ViewState.PANEL_UI) {
                if (isFullyHidden() && !fadeInAnimation.isRunning()) {
                    rootLayout.setVisibility(View.VISIBLE);
                    fadeInAnimation.setTarget(rootLayout);
                    fadeInAnimation.start();
                }
            } else {
                rootLayout.setVisibility(View.GONE);

            }

        }
    }

    /**
     * Counts as hidden when the root is not visible, or when both the button and the list are gone
     * even though the root is visible.
     */
    private boolean isFullyHidden() {
        return rootLayout.getVisibility() != View.VISIBLE || (notConnectedButton.getVisibility() != View.VISIBLE && listWrapper.getVisibility() != View.VISIBLE);
    }

    /**
     * Refreshes the backgrounds and the list rows after the stored profiles change, and does
     * nothing when there is no view.
     */
    public void notifyProfilesChanged() {
        if (rootLayout != null) {
            updateView();
            adapter.update();
        }
    }

    /**
     * Only asks the player to toggle its QR code display; the popup's own state is left unchanged.
     */
    private void showQRCpopup() {
        Logger.i("showQRCpopup");
        tp4Player.fireToggleQrc();
    }
}
