/*
 * Runs the SIP calling panel. It has an address field with audio and video call buttons, an
 * in-call action bar, a DTMF keypad and remote and self video surfaces, shown either full size or
 * as a small draggable window. Taps in onClick change preferences and post events on the default
 * EventBus. Call-state and registration events, plus the sticky copies read when the view is
 * built, drive showMinimizedState or showMaximizedState, and UiState reduces the Linphone call
 * state to four layouts. The isMinimized, isAnimating, isVideoEnabled and controlBarsShowing flags
 * are shared by these paths. Auto-hide of the control bars goes through hideBarsAction, posted
 * with a delay on the application handler.
 */
package com.weltero.tpcontrol.fragments;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.prefs.Preferences;
import com.weltero.tpcontrol.sip.LinphoneThread;
import com.weltero.tpcontrol.sip.LinphoneVideoListener;
import com.weltero.tpcontrol.sip.anim.MaximizeAnimation;
import com.weltero.tpcontrol.sip.anim.MinimizeAnimation;
import com.weltero.tpcontrol.sip.bus.CallStateEvent;
import com.weltero.tpcontrol.sip.bus.CallTerminateEvent;
import com.weltero.tpcontrol.sip.bus.CallToSipEvent;
import com.weltero.tpcontrol.sip.bus.CameraEnableEvent;
import com.weltero.tpcontrol.sip.bus.CameraSwitchEvent;
import com.weltero.tpcontrol.sip.bus.DeviceRotationEvent;
import com.weltero.tpcontrol.sip.bus.DtmfTapEvent;
import com.weltero.tpcontrol.sip.bus.MuteMicEvent;
import com.weltero.tpcontrol.sip.bus.SipRegState;
import com.weltero.tpcontrol.sip.bus.VideoEnableEvent;
import com.weltero.tpcontrol.utils.Logger;
import com.weltero.tpcontrol.utils.ViewDragListener;
import com.weltero.tpcontrol.view.AniLinearLayout;

import de.greenrobot.event.EventBus;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore.RegistrationState;
import org.linphone.mediastream.video.AndroidVideoWindowImpl;

/**
 * Serves as the click listener for every button it wires up and as the editor-action listener for
 * the address field, so one onClick switch routes all taps by view id.
 */
public final class SipFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener {

    /**
     * Bundle key that keeps isMinimized across fragment recreation; onSaveInstanceState writes it
     * and onCreate reads it.
     */
    private static final String BOOL_IS_MINIMIZED = "BOOL_IS_MINIMIZED";

    private final EventBus eventBus = EventBus.getDefault();
    private final Preferences preferences = Application.getPreferences();

    /**
     * Delay in milliseconds before hideBarsAction runs, so 5000 means the bars hide five seconds
     * after the last reset; it is only scheduled while video is enabled.
     */
    public static final int CONTROLS_HIDE_TIMEOUT = 5000;

    private View dtmfView;
    private View audioView;
    private ImageView minimizedAudioCallView;
    private RelativeLayout topBar;
    private AniLinearLayout sipActionsBar;
    private View sipAddressBar;
    private View outgoingCallView;
    private View expandBtn;
    private EditText sipAddressField;
    private Button callButton, callVideoButton,
            selfViewButton, cameraButton, muteButton, dtmfButton;
    private View sipExitBtn;
    private SurfaceView remoteVideoView;
    private FrameLayout root;
    private FrameLayout selfView;
    private SurfaceView selfViewCore;
    private ImageView callingAnimationImage;
    private View minFrame;

    private ImageView sipRegIndicator;
    private TextView sipRegIndicatorText;
    private TextView sipCallingInfo;

    /**
     * True while the panel is in its small form; it is restored from saved state and otherwise
     * changes only when a minimize or maximize animation ends.
     */
    private boolean isMinimized;
    /**
     * Last call state taken from a CallStateEvent, or CallEnd when no event exists; onResume reads
     * it to decide whether the remote surface should show.
     */
    private LinphoneCall.State currentState;

    /**
     * X position of the self view saved just before it is moved off-screen for minimizing;
     * maximize puts it back, and checkSelfViewVisibility refreshes it.
     */
    private float currentX;
    /**
     * Set for the length of a minimize or maximize animation; meanwhile both layout methods do
     * nothing, which is why each animation end replays the sticky CallStateEvent.
     */
    private boolean isAnimating;
    /**
     * Taken from the latest CallStateEvent; it decides remote video visibility, whether the remote
     * surface is clickable and whether the auto-hide timer runs.
     */
    private boolean isVideoEnabled;

    /**
     * Binds the remote and self surfaces to videoListener; it is built in onCreateView and
     * released and nulled in onDestroyView.
     */
    private AndroidVideoWindowImpl androidVideoWindow;

    private LinphoneVideoListener videoListener = new LinphoneVideoListener();



    /**
     * Requested state of the DTMF panel. It can differ from the view's real visibility while a
     * fade runs, and the animator listeners read it to settle the final visibility.
     */
    private boolean isDtmfPanelVisible;
    /**
     * Requested state of the top and action bars; it flips before their slide animations start, so
     * a second call in the other direction reverses them instead of stacking new ones.
     */
    private boolean controlBarsShowing;

    /**
     * Pair of slide animators last started for the bars: index 0 moves the action bar and index 1
     * the top bar. Only index 0 is checked to see if they are still running.
     */
    private ObjectAnimator[] animatorSet;
    /**
     * Last DTMF fade animator; it is reversed rather than replaced if the panel is toggled again
     * mid-fade.
     */
    private ObjectAnimator dtmfAnimator;

    /**
     * Posted with a delay on the application handler; every path removes it before posting again,
     * so at most one hide is pending.
     */
    private Runnable hideBarsAction = new Runnable() {
        @Override
        public void run() {
            hideControlBars();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no saved state the panel starts maximized.
        isMinimized = (savedInstanceState != null && savedInstanceState.getBoolean(BOOL_IS_MINIMIZED, false));
    }

    @SuppressWarnings("restriction")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment framework adds the returned view to the
        // container itself.
        root = (FrameLayout) inflater.inflate(R.layout.sip_fragment, container, false);

        minFrame = root.findViewById(R.id.sip_min_frame);
        topBar = (RelativeLayout) root.findViewById(R.id.sip_call_top_bar_common);
        sipActionsBar = (AniLinearLayout) root.findViewById(R.id.sip_menu);
        sipAddressBar = root.findViewById(R.id.sip_address_bar);
        outgoingCallView = root.findViewById(R.id.sip_outgoing_call);
        expandBtn = root.findViewById(R.id.sip_expand);
        audioView = root.findViewById(R.id.audio_icon);
        minimizedAudioCallView = (ImageView) root.findViewById(R.id.audio_icon_minimized);
        dtmfView = root.findViewById(R.id.dtmf_view);

        expandBtn.setOnClickListener(this);
        root.findViewById(R.id.dtmf_key_1).setOnClickListener(this);
        root.findViewById(R.id.dtmf_key_2).setOnClickListener(this);
        root.findViewById(R.id.dtmf_key_3).setOnClickListener(this);
        root.findViewById(R.id.dtmf_key_4).setOnClickListener(this);
        root.findViewById(R.id.dtmf_key_5).setOnClickListener(this);
        root.findViewById(R.id.dtmf_key_6).setOnClickListener(this);
        root.findViewById(R.id.dtmf_key_7).setOnClickListener(this);
        root.findViewById(R.id.dtmf_key_8).setOnClickListener(this);
        root.findViewById(R.id.dtmf_key_9).setOnClickListener(this);
        root.findViewById(R.id.dtmf_key_0).setOnClickListener(this);
        root.findViewById(R.id.dtmf_key_star).setOnClickListener(this);
        root.findViewById(R.id.dtmf_key_sharp).setOnClickListener(this);

        callingAnimationImage = (ImageView) root.findViewById(R.id.calling_animation_image);

        muteButton = (Button) root.findViewById(R.id.sip_mute);
        // The mute icon has to match the stored preference before any call event arrives.
        updateMuteButtonState();
        muteButton.setOnClickListener(this);
        dtmfButton = (Button) root.findViewById(R.id.sip_dtmf);
        dtmfButton.setOnClickListener(this);
        cameraButton = (Button) root.findViewById(R.id.sip_camera_on);
        // With only one camera, switching is impossible: the button is disabled and the stored
        // front-camera flag is set to whether a front camera exists (an id of -1 counts as none),
        // so the icon and the stored flag agree.
        if (!LinphoneThread.hasTwoCameras) {
            cameraButton.setEnabled(false);
            preferences.setSipFrontCameraEnabled(LinphoneThread.frontCameraId != -1);
        }
        updateCameraButtonState();
        cameraButton.setOnClickListener(this);
        selfViewButton = (Button) root.findViewById(R.id.sip_self_view_on);
        updateSelfViewButtonState();
        selfViewButton.setOnClickListener(this);
        root.findViewById(R.id.sip_terminate).setOnClickListener(this);
        sipExitBtn = root.findViewById(R.id.sip_exit);
        sipExitBtn.setOnClickListener(this);

        remoteVideoView = (SurfaceView) root.findViewById(R.id.sip_video);
        // The remote surface stays in the normal layer, while the self-view surface below is put
        // on top, so the small preview draws over the remote video.
        remoteVideoView.setZOrderOnTop(false);
        remoteVideoView.setOnClickListener(this);
        // Not clickable until the TALKING case of showMaximizedState enables it for video calls,
        // so tapping the video toggles the bars only then; the root view's listener falls to
        // onClick's default branch.
        remoteVideoView.setClickable(false);
        root.findViewById(R.id.root).setOnClickListener(this);
        callButton = (Button) root.findViewById(R.id.sip_call);
        callButton.setOnClickListener(this);
        callVideoButton = (Button) root.findViewById(R.id.sip_call_video);
        callVideoButton.setOnClickListener(this);
        root.findViewById(R.id.sip_collapse).setOnClickListener(this);
        root.findViewById(R.id.sip_edit_clear).setOnClickListener(this);
        sipAddressField = (EditText) root.findViewById(R.id.sip_address_field);
        sipAddressField.setText(preferences.getLastCallSip());
        sipAddressField.setOnEditorActionListener(this);

        sipRegIndicator = (ImageView) root.findViewById(R.id.sip_indicator_image);
        sipRegIndicatorText = (TextView) root.findViewById(R.id.sip_indicator_text);
        sipCallingInfo = (TextView) root.findViewById(R.id.sip_call_info);

        Logger.d("SelfView creation");
        selfView = (FrameLayout) root.findViewById(R.id.self_view);
        // Lets the user drag the self-view frame inside root; the action bar is passed to the drag
        // listener.
        selfView.setOnTouchListener(new ViewDragListener(root, sipActionsBar));
        selfViewCore = (SurfaceView) root.findViewById(R.id.self_view_core);
        selfViewCore.setZOrderMediaOverlay(false);
        selfViewCore.setZOrderOnTop(true);

        // Needs both surfaces looked up first; videoListener receives its callbacks and is also
        // paused and resumed with the fragment.
        androidVideoWindow = new AndroidVideoWindowImpl(remoteVideoView, selfViewCore, videoListener);

        // Registers first, then replays the sticky call and registration states so the layout
        // matches the current situation at once. A missing sticky event is handled as CallEnd or
        // RegistrationFailed, and the registration handler replays the call state again.
        eventBus.register(this);
        onEventMainThread(eventBus.getStickyEvent(CallStateEvent.class));
        onEventMainThread(eventBus.getStickyEvent(SipRegState.class));

        // Cleared after the replay; a replayed Connected state calls showDtmfPanel(false), which
        // does nothing while this flag is already false.
        isDtmfPanelVisible = false;

        return root;
    }


    @Override
    public void onPause() {
        // Stops the calling animation while hidden; the image's drawable is cast to
        // AnimationDrawable, so the layout must supply one.
        videoListener.onPause();
        ((AnimationDrawable) callingAnimationImage.getDrawable()).stop();
        super.onPause();
    }

    @SuppressLint("NewApi")
    @Override
    public void onResume() {
        videoListener.onResume();
        // The remote surface is first hidden, then shown again. Below KitKat it is always made
        // visible, and the next layout pass may hide it. From KitKat on it shows only during a
        // video call whose state maps to TALKING.
        remoteVideoView.setVisibility(View.GONE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            remoteVideoView.setVisibility(View.VISIBLE);
        } else if (isVideoEnabled && UiState.getStateByCallState(currentState) == UiState.TALKING) {
            remoteVideoView.setVisibility(View.VISIBLE);
        }
        ((AnimationDrawable) callingAnimationImage.getDrawable()).start();
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Stops event delivery before the views go away, then releases the video window and drops
        // it.
        eventBus.unregister(this);
        androidVideoWindow.release();
        androidVideoWindow = null;
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the flag after the superclass has written its own state into the same bundle.
        outState.putBoolean(BOOL_IS_MINIMIZED, isMinimized);
    }

    @Override
    public void onClick(View v) {
        // Every handled control also hides the tasks fragment's notification; ids with no case,
        // such as the root view, clear this flag and skip that.
        boolean needHideNotif = true;
        switch (v.getId()) {
            // A tap on the remote video toggles the bars only when maximized. Hiding them cancels
            // the pending auto-hide, and showing them schedules a new one only during video.
            case R.id.sip_video:
                if (!isMinimized) {
                    if (controlBarsShowing) {
                        hideControlBars();
                        Application.getHandler().removeCallbacks(hideBarsAction);
                    } else {
                        showControlBars();
                        if (isVideoEnabled) {
                            Application.getHandler().postDelayed(hideBarsAction, SipFragment.CONTROLS_HIDE_TIMEOUT);
                        }
                    }
                }
                break;

            case R.id.sip_collapse: minimize(); break;
            // Closes the whole SIP panel through the tasks fragment rather than by itself.
            case R.id.sip_exit: Application.getTasksFragment().hideSip(); break;
            case R.id.sip_expand: maximize(); break;
            case R.id.sip_edit_clear: sipAddressField.setText(""); break;
            case R.id.sip_call:
                initiateCall(false);
                break;
            case R.id.sip_call_video:
                initiateCall(true);
                break;
            case R.id.sip_mute:
                // The mute, self-view and camera toggles flip the preference first, refresh the
                // icon, then post an event that takes no arguments, so the new value exists only
                // in preferences.
                preferences.setSipMicMuted(!preferences.isSipMicMuted());
                updateMuteButtonState();
                eventBus.post(new MuteMicEvent());
                renewPanelsHideTimeout();
                break;
            case R.id.sip_self_view_on:
                preferences.setSipSelfViewEnabled(!preferences.isSipSelfViewEnabled());
                updateSelfViewButtonState();
                // Visibility follows the value just stored: GONE when self view is now off,
                // VISIBLE when on.
                setSelfViewVisibility(!preferences.isSipSelfViewEnabled()? View.GONE : View.VISIBLE);
                eventBus.post(new CameraEnableEvent());
                renewPanelsHideTimeout();
                break;
            case R.id.sip_dtmf:
                // Toggles the keypad; showDtmfPanel ignores a request that matches the current
                // state.
                showDtmfPanel(!isDtmfPanelVisible);
                renewPanelsHideTimeout();
                break;
            case R.id.sip_camera_on:
                preferences.setSipFrontCameraEnabled(!preferences.isSipFrontCameraEnabled());
                updateCameraButtonState();
                eventBus.post(new CameraSwitchEvent());
                renewPanelsHideTimeout();
                break;
            case R.id.sip_terminate:
                // Asks for hangup only; the layout changes when the resulting CallStateEvent
                // arrives.
                eventBus.post(new CallTerminateEvent());
                renewPanelsHideTimeout();
                break;
            // Each keypad key posts its own character (digits, '*' or '#') as a DtmfTapEvent and
            // keeps the bars up for another full timeout.
            case R.id.dtmf_key_1:
                eventBus.post(new DtmfTapEvent('1'));
                renewPanelsHideTimeout();
                break;
            case R.id.dtmf_key_2:
                eventBus.post(new DtmfTapEvent('2'));
                renewPanelsHideTimeout();
                break;
            case R.id.dtmf_key_3:
                eventBus.post(new DtmfTapEvent('3'));
                renewPanelsHideTimeout();
                break;
            case R.id.dtmf_key_4:
                eventBus.post(new DtmfTapEvent('4'));
                renewPanelsHideTimeout();
                break;
            case R.id.dtmf_key_5:
                eventBus.post(new DtmfTapEvent('5'));
                renewPanelsHideTimeout();
                break;
            case R.id.dtmf_key_6:
                eventBus.post(new DtmfTapEvent('6'));
                renewPanelsHideTimeout();
                break;
            case R.id.dtmf_key_7:
                eventBus.post(new DtmfTapEvent('7'));
                renewPanelsHideTimeout();
                break;
            case R.id.dtmf_key_8:
                eventBus.post(new DtmfTapEvent('8'));
                renewPanelsHideTimeout();
                break;
            case R.id.dtmf_key_9:
                eventBus.post(new DtmfTapEvent('9'));
                renewPanelsHideTimeout();
                break;
            case R.id.dtmf_key_star:
                eventBus.post(new DtmfTapEvent('*'));
                renewPanelsHideTimeout();
                break;
            case R.id.dtmf_key_0:
                eventBus.post(new DtmfTapEvent('0'));
                renewPanelsHideTimeout();
                break;
            case R.id.dtmf_key_sharp:
                eventBus.post(new DtmfTapEvent('#'));
                renewPanelsHideTimeout();
                break;
            default: needHideNotif = false;
        }
        if (needHideNotif) {
            Application.getTasksFragment().hideNotif();
        }
    }

    /**
     * Restarts the auto-hide countdown from now, so the bars stay five seconds after the last tap;
     * during audio-only calls nothing is scheduled and the bars stay.
     */
    private void renewPanelsHideTimeout() {
        if (isVideoEnabled) {
            Application.getHandler().removeCallbacks(hideBarsAction);
            Application.getHandler().postDelayed(hideBarsAction, SipFragment.CONTROLS_HIDE_TIMEOUT);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Either the Done action or an Enter key press starts a video call by clicking the video
        // button, which also runs onClick's notification hiding; event is null for plain
        // soft-keyboard actions, hence the check.
        if (actionId == EditorInfo.IME_ACTION_DONE
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            callVideoButton.performClick();
        }
        // Returning false leaves the editor's default handling of the action in place.
        return false;
    }

    /**
     * On rotation, re-reads the self-view size from dimension resources, so the surface takes the
     * values for the current configuration, then asks for a new layout.
     */
    public void onEventMainThread(DeviceRotationEvent deviceRotationEvent) {
        ViewGroup.LayoutParams params = selfViewCore.getLayoutParams();
        Resources resources = Application.getContext().getResources();
        params.width = resources.getDimensionPixelSize(R.dimen.self_view_width);
        params.height = resources.getDimensionPixelSize(R.dimen.self_view_height);
        selfViewCore.setLayoutParams(params);
        selfViewCore.requestLayout();
    }

    /**
     * Reacts to video being switched on or off elsewhere: it stores the flag as the self-view
     * preference, updates the button and the preview, and posts CameraEnableEvent as the manual
     * toggle does.
     */
    public void onEventMainThread(VideoEnableEvent videoEnableEvent) {
        preferences.setSipSelfViewEnabled(videoEnableEvent.enabled);
        updateSelfViewButtonState();
        setSelfViewVisibility(preferences.isSipSelfViewEnabled()? View.VISIBLE : View.GONE);
        eventBus.post(new CameraEnableEvent());
    }

    public void onEventMainThread(CallStateEvent callStateEvent) {
        // Without a sticky event (no call so far) the state is CallEnd with video off, which
        // UiState maps to ENTERING_ADDRESS.
        LinphoneCall.State state = callStateEvent == null ? LinphoneCall.State.CallEnd : callStateEvent.getState();
        isVideoEnabled = callStateEvent!=null && callStateEvent.getVideoEnabled();
        currentState = state;
        // On Connected the mic is unmuted and the keypad closed. When a call ends or is released,
        // any pending auto-hide is cancelled and mute is reset, so the next call starts unmuted.
        if(state == LinphoneCall.State.Connected){
            preferences.setSipMicMuted(false);
            updateMuteButtonState();
            showDtmfPanel(false);
        } else if(state == LinphoneCall.State.CallEnd || state == LinphoneCall.State.CallReleased) {
            Application.getHandler().removeCallbacks(hideBarsAction);
            preferences.setSipMicMuted(false);
        }
        updateMuteButtonState();

        // Layout runs for every state; during a min/max animation both methods return early and
        // the animation end replays this handler.
        if(isMinimized){
            showMinimizedState(state);
        }else{
            showMaximizedState(state);
        }
    }

    public void onEventMainThread(SipRegState stickyEvent) {
        // A missing sticky event counts as RegistrationFailed. The indicator is green when
        // registered, yellow while registering, red on failure with a domain and user name set,
        // and the unregistered icon when credentials are missing or SIP is disabled.
        RegistrationState state = stickyEvent == null ? RegistrationState.RegistrationFailed : stickyEvent.state;
        if (preferences.isSipEnabled()) {
            if (state == RegistrationState.RegistrationOk) {
                sipRegIndicator.setImageResource(R.drawable.indicator_green);
            } else if (state == RegistrationState.RegistrationProgress) {
                sipRegIndicator.setImageResource(R.drawable.indicator_yellow);
            } else if(!TextUtils.isEmpty(preferences.getSipDomain()) && !TextUtils.isEmpty(preferences.getSipUserName())){
                sipRegIndicator.setImageResource(R.drawable.indicator_red);
            }else{
                sipRegIndicator.setImageResource(R.drawable.sip_unregistration);
            }
        } else {
            sipRegIndicator.setImageResource(R.drawable.sip_unregistration);
        }
        String displayName = preferences.getSipDisplayName();
        String userName =  preferences.getSipUserName();
        String sipDomain =  preferences.getSipDomain();
        // The label falls back to the user name joined to the domain with '@' when both are set,
        // otherwise to a fixed notice.
        if(TextUtils.isEmpty(displayName)) {
            if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(sipDomain)) {
                displayName = userName + "@" + sipDomain;
            } else {
                displayName = "SIP Settings not defined";
            }
        }
        sipRegIndicatorText.setText(displayName);
        // Re-runs the call-state layout because the ENTERING_ADDRESS case enables the call
        // controls only when registration is OK.
        onEventMainThread(eventBus.getStickyEvent(CallStateEvent.class));
    }

    private void hideKeyboard() {
        // Does nothing while the fragment is detached, since the input service is taken from the
        // activity.
        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(sipAddressField.getWindowToken(), 0);
        }
    }

    private void initiateCall(boolean isVideo) {
        // Sends the address exactly as typed, even if empty, together with the audio or video
        // choice.
        eventBus.post(new CallToSipEvent(isVideo, sipAddressField.getText().toString()));
    }

    private void updateSelfViewButtonState(){
        // The button's background is the only state shown: camera-on or camera-off icon following
        // the preference.
        int resourceId = preferences.isSipSelfViewEnabled()? R.drawable.sip_camera_on : R.drawable.sip_camera_off;
        selfViewButton.setBackgroundResource(resourceId);
    }

    private void updateCameraButtonState(){
        // Picks one of two switch-camera icons from the front-camera preference.
        int resourceId = preferences.isSipFrontCameraEnabled()? R.drawable.sip_switch_camera_0 : R.drawable.sip_switch_camera_1;
        cameraButton.setBackgroundResource(resourceId);
    }

    private void updateMuteButtonState(){
        int resourceId = preferences.isSipMicMuted()? R.drawable.sip_microphone_off : R.drawable.sip_microphone_on;
        muteButton.setBackgroundResource(resourceId);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void maximize() {
        // Runs only when minimized and after onCreateView, since remoteVideoView is null before
        // that.
        if (isMinimized && remoteVideoView != null) {
            remoteVideoView.setClickable(true);
            Animation a = new MaximizeAnimation(root);
            a.setInterpolator(new AccelerateDecelerateInterpolator());
            a.setDuration(Application.getContext().getResources().getInteger(R.integer.sip_min_max_duration));
            a.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    isAnimating = true;
                    // Saves the current drag position before the animation runs, so the next
                    // minimize starts where the user left the window; dragging is switched off for
                    // full size.
                    preferences.setLastSipPos(root.getTranslationX(), root.getTranslationY());
                    root.setOnTouchListener(null);
                    minFrame.setVisibility(View.GONE);
                    minimizedAudioCallView.setVisibility(View.INVISIBLE);
                    Animator fadeOut = AnimatorInflater.loadAnimator(Application.getContext(), R.animator.fade_out);
                    fadeOut.setTarget(expandBtn);
                    fadeOut.start();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    isAnimating = false;
                    isMinimized = false;
                    // Puts the self view back where minimize found it, then replays the call state
                    // now that isAnimating is false.
                    selfView.setX(currentX);
                    onEventMainThread(eventBus.getStickyEvent(CallStateEvent.class));

                }
            });
            root.startAnimation(a);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void minimize() {
        if (!isMinimized && remoteVideoView != null) {
            remoteVideoView.setClickable(false);
            // Remembers the self view's position before it is moved off-screen during the
            // animation.
            currentX = selfView.getX();
            Logger.d("currentX = %d", (int) currentX);
            Animation a = new MinimizeAnimation(root);
            a.setInterpolator(new AccelerateDecelerateInterpolator());
            a.setDuration(Application.getContext().getResources().getInteger(R.integer.sip_min_max_duration));
            a.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    // Hides the keyboard and switches to the small chrome at the start, so only
                    // the expand button fades in while the root shrinks.
                    hideSoftKeyboard();
                    isAnimating = true;
                    // move the self view off-screen while minimized
                    selfView.setX(10000);
                    minFrame.setVisibility(View.VISIBLE);
                    sipAddressBar.setVisibility(View.GONE);
                    outgoingCallView.setVisibility(View.GONE);
                    expandBtn.setVisibility(View.VISIBLE);
                    topBar.setVisibility(View.GONE);
                    Animator fadeIn = AnimatorInflater.loadAnimator(Application.getContext(), R.animator.fade_in);
                    fadeIn.setTarget(expandBtn);
                    fadeIn.start();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    isAnimating = false;
                    isMinimized = true;
                    // isMinimized becomes true only here, and the replay then lays out the
                    // minimized view.
                    onEventMainThread(eventBus.getStickyEvent(CallStateEvent.class));
                }
            });
            root.startAnimation(a);
        }
    }

    /**
     * The camera button can only be enabled when there are two cameras; mute, self-view and DTMF
     * buttons simply follow the flag.
     */
    private void setMenuButtonsEnabled(boolean enabled) {
        muteButton.setEnabled(enabled);

        if (enabled)        {
            if(LinphoneThread.hasTwoCameras) {
                cameraButton.setEnabled(true);
            } else {
                cameraButton.setEnabled(false);
            }
        }else{
            cameraButton.setEnabled(false);
        }
        selfViewButton.setEnabled(enabled);
        dtmfButton.setEnabled(enabled);
    }

    @SuppressWarnings("deprecation")
    private void showMinimizedState(LinphoneCall.State state) {
        // Skipped while a min/max animation runs, because the animation end calls this again.
        if (!isAnimating) {
        hideKeyboard();
        hideControlBars();
            sipActionsBar.setVisibility(View.GONE);
        sipAddressBar.setVisibility(View.GONE);
        sipCallingInfo.setVisibility(View.INVISIBLE);
        callButton.setVisibility(View.VISIBLE);
        callVideoButton.setVisibility(View.VISIBLE);
        outgoingCallView.setVisibility(View.INVISIBLE);
        topBar.setVisibility(View.GONE);
        minFrame.setVisibility(View.VISIBLE);
        expandBtn.setVisibility(View.VISIBLE);
        audioView.setVisibility(View.GONE);
            final DisplayMetrics dm = Application.getContext().getResources().getDisplayMetrics();
            // The small window is 200 by 150 dp in pixels; at a density of 2 that is 400 by 300
            // px.
            final int finalWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, dm));
            final int finalHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, dm));
            
       		WindowManager wm = (WindowManager)Application.getContext().getSystemService(Context.WINDOW_SERVICE);
       		Display display = wm.getDefaultDisplay();
       		int lastX = preferences.getLastSipX();
       		int lastY = preferences.getLastSipY();
       		// Clamps the saved position so the window stays on screen. With a 1080 px wide display
       		// and a 400 px window, maxX is 680: a saved 900 becomes 680 and -20 becomes 0. If the
       		// display is narrower than the window, maxX is negative and the first branch applies.
       		int maxX = display.getWidth() - finalWidth;
       		int maxY = display.getHeight() - finalHeight;

       		if(lastX > maxX){
       			lastX = maxX;
       		} else if(lastX < 0){
       			lastX = 0;
       		}
       		if(lastY > maxY){
       			lastY = maxY;
       		} else if(lastY < 0){
       			lastY = 0;
       		}
            // The clamped position is stored first and then read back as the root's translation.
            preferences.setLastSipPos(lastX, lastY);
        // The small window is dragged through the root's touch listener, which maximize removes
        // again.
        root.setOnTouchListener(new ViewDragListener());
        root.setTranslationX(preferences.getLastSipX());
        root.setTranslationY(preferences.getLastSipY());
        Logger.d(" min state x,y: %s,%s", root.getTranslationX(), root.getTranslationY());
            root.getLayoutParams().width = finalWidth;
            root.getLayoutParams().height = finalHeight;
        root.requestLayout();
            // Before a call is talking the small window shows a no-call icon; while talking it
            // shows the remote video when video is on, otherwise a phone icon. The remote surface
            // is never clickable here.
            switch (UiState.getStateByCallState(state)) {
                case ENTERING_ADDRESS:
                case INCOMING:
                case RINGING:
                    remoteVideoView.setVisibility(View.GONE);
                    remoteVideoView.setClickable(false);
                    minimizedAudioCallView.setImageResource(R.drawable.sip_icon_no_call);
                    minimizedAudioCallView.setVisibility(View.VISIBLE);
                    break;
                case TALKING:
                    remoteVideoView.setVisibility(isVideoEnabled ? View.VISIBLE : View.GONE);
                    remoteVideoView.setClickable(false);
                    minimizedAudioCallView.setImageResource(R.drawable.icon_telephone_preview);
                    minimizedAudioCallView.setVisibility(isVideoEnabled ? View.GONE : View.VISIBLE);
                    break;
            }
        }
    }

    private void showMaximizedState(LinphoneCall.State state) {
        if (!isAnimating) {

        // Shows the bars, stops dragging, and first turns the controls back on, because the state
        // cases below may turn some of them off again.
        showControlBars();
        root.setOnTouchListener(null);
        topBar.setVisibility(View.VISIBLE);
        expandBtn.setVisibility(View.GONE);
        minFrame.setVisibility(View.GONE);
        sipAddressField.setEnabled(true);
        callButton.setEnabled(true);
        callVideoButton.setEnabled(true);
        selfViewButton.setEnabled(true);
        cameraButton.setEnabled(true);
            switch (UiState.getStateByCallState(state)){
                // Incoming call: the address bar stays visible, but the field and call buttons are
                // disabled and the keypad and action bar are hidden.
                case INCOMING:
                    remoteVideoView.setVisibility(View.GONE);
                    audioView.setVisibility(View.GONE);
                    sipActionsBar.setVisibility(View.GONE);
                    dtmfView.setVisibility(View.GONE);
                    sipAddressBar.setVisibility(View.VISIBLE);
                    sipCallingInfo.setVisibility(View.INVISIBLE);
                    callButton.setVisibility(View.VISIBLE);
                    callVideoButton.setVisibility(View.VISIBLE);
                    outgoingCallView.setVisibility(View.INVISIBLE);
                    sipExitBtn.setVisibility(View.VISIBLE);
                    sipAddressField.setEnabled(false);
                    callButton.setEnabled(false);
                    callVideoButton.setEnabled(false);
                    setSelfViewVisibility(View.INVISIBLE);
                    hideKeyboard();
                    break;
                // Covers the outgoing states and Connected: the outgoing-call view and action bar
                // show, and the menu buttons stay disabled until streams run.
                case RINGING:
                    remoteVideoView.setVisibility(View.GONE); // hide video surface
                    audioView.setVisibility(View.GONE);
                    sipActionsBar.setVisibility(View.VISIBLE);
                    sipAddressBar.setVisibility(View.GONE);
                    sipCallingInfo.setVisibility(View.INVISIBLE);
                    callButton.setVisibility(View.GONE);
                    callVideoButton.setVisibility(View.GONE);
                    outgoingCallView.setVisibility(View.VISIBLE);
                    sipExitBtn.setVisibility(View.VISIBLE);
                    setSelfViewVisibility(View.INVISIBLE);
                    setMenuButtonsEnabled(false);
                    hideKeyboard();
                    break;
                case ENTERING_ADDRESS:
                    remoteVideoView.setVisibility(View.GONE);
                    audioView.setVisibility(View.GONE);
                    sipActionsBar.setVisibility(View.GONE);
                    dtmfView.setVisibility(View.GONE);
                    sipAddressBar.setVisibility(View.VISIBLE);
                    sipCallingInfo.setVisibility(View.INVISIBLE);
                    callButton.setVisibility(View.VISIBLE);
                    callVideoButton.setVisibility(View.VISIBLE);
                    outgoingCallView.setVisibility(View.INVISIBLE);
                    sipExitBtn.setVisibility(View.VISIBLE);
                    setSelfViewVisibility(View.INVISIBLE);

                    // Calling is allowed only when the sticky registration state is
                    // RegistrationOk; a missing event counts as failed.
                    SipRegState sipRegState = eventBus.getStickyEvent(SipRegState.class);
                    RegistrationState state2 = sipRegState == null ? RegistrationState.RegistrationFailed : sipRegState.state;
                    if (state2 == RegistrationState.RegistrationOk) {
                        callVideoButton.setEnabled(true);
                        callButton.setEnabled(true);
                        sipAddressField.setEnabled(true);
                    } else {
                        callVideoButton.setEnabled(false);
                        callButton.setEnabled(false);
                        sipAddressField.setEnabled(false);
                    }
                    break;
                // Streams running: video calls show the remote surface, let taps on it toggle the
                // bars and start the auto-hide timer. Audio calls show the audio icon and disable
                // the self-view and camera buttons after setMenuButtonsEnabled(true) turned them
                // on.
                case TALKING:
                    remoteVideoView.setVisibility(isVideoEnabled ? View.VISIBLE : View.GONE);
                    remoteVideoView.setClickable(isVideoEnabled);
                    audioView.setVisibility(isVideoEnabled ? View.GONE : View.VISIBLE);
                    // The preview shows only when the self-view preference is on and the call
                    // carries video.
                    setSelfViewVisibility(preferences.isSipSelfViewEnabled() && isVideoEnabled ? View.VISIBLE : View.GONE);
                    sipActionsBar.setVisibility(View.VISIBLE);
                    sipAddressBar.setVisibility(View.GONE);
                    sipCallingInfo.setVisibility(View.INVISIBLE);
                    callButton.setVisibility(View.GONE);
                    callVideoButton.setVisibility(View.GONE);
                    outgoingCallView.setVisibility(View.INVISIBLE);
                    sipExitBtn.setVisibility(View.GONE);
                    setMenuButtonsEnabled(true);
                    if (isVideoEnabled) {
                        Application.getHandler().removeCallbacks(hideBarsAction);
                        Application.getHandler().postDelayed(hideBarsAction, CONTROLS_HIDE_TIMEOUT);
                    } else {
                        selfViewButton.setEnabled(false);
                        cameraButton.setEnabled(false);
                    }
                    hideKeyboard();
                    break;
            }
        }
    }

    private void hideSoftKeyboard() {
        // Takes the input service from the application context, so it works whether or not the
        // fragment is attached.
        InputMethodManager imm = (InputMethodManager)Application.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(sipAddressField.getWindowToken(), 0);

    }

	/**
	 * Refreshes the field from the last-called address preference; it does nothing before the view
	 * exists.
	 */
	public void updateSipAddressEditView(){
		if(sipAddressField != null){
			sipAddressField.setText(preferences.getLastCallSip());
		}
	}

    private void showDtmfPanel(boolean show) {
        // A request matching the current state does nothing. If the previous fade is still running
        // it is reversed; otherwise a new fade-in or fade-out animator is loaded.
        if (isDtmfPanelVisible != show) {
            isDtmfPanelVisible = show;
            dtmfButton.setBackgroundResource(show ? R.drawable.icon_dtmf_showing : R.drawable.icon_dtmf);
            if (dtmfAnimator != null && dtmfAnimator.isStarted() && dtmfAnimator.isRunning()) {
                dtmfAnimator.reverse();
            } else {
                dtmfAnimator = (ObjectAnimator) AnimatorInflater.loadAnimator(Application.getContext(),
                        show ? R.animator.fade_dtmf_in : R.animator.fade_dtmf_out);
                dtmfAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // Made visible at start so a fade-in can be seen. At the end or on cancel
                        // the panel goes GONE unless the latest request was to show it, which also
                        // settles a reversed fade.
                        dtmfView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        dtmfView.setVisibility(isDtmfPanelVisible ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        dtmfView.setVisibility(isDtmfPanelVisible ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                dtmfAnimator.setTarget(dtmfView);
                dtmfAnimator.start();
            }
        }
    }

    private void showControlBars() {
        if (!controlBarsShowing) {
            controlBarsShowing = true;
            // If the last slide pair is still running, both are reversed, which works because the
            // flag was flipped just above. Otherwise new slide-in animators are started for both
            // bars and stored.
            if (animatorSet != null && animatorSet[0].isStarted() && animatorSet[0].isRunning()) {
                for (ObjectAnimator a : animatorSet) {
                    a.reverse();
                }
            } else {
                ObjectAnimator slideBottomAnimator = (ObjectAnimator) AnimatorInflater.loadAnimator(Application.getContext(),
                        R.animator.bottom_slide_in);
                slideBottomAnimator.setTarget(sipActionsBar);
                slideBottomAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // Only the action bar's visibility is set here; the top bar relies on its
                        // animator alone.
                        sipActionsBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                slideBottomAnimator.start();

                ObjectAnimator slideTopAnimator = (ObjectAnimator) AnimatorInflater.loadAnimator(Application.getContext(),
                        R.animator.top_slide_in);
                slideTopAnimator.setTarget(topBar);
                slideTopAnimator.start();
                animatorSet = new ObjectAnimator[]{slideBottomAnimator, slideTopAnimator};
            }
        }
    }

    private void hideControlBars() {
        if (controlBarsShowing) {
            controlBarsShowing = false;
            // Same reversal rule as showControlBars, with slide-out animators. The action bar is
            // made visible at the start so its slide-out can be seen.
            if (animatorSet != null && animatorSet[0].isStarted() && animatorSet[0].isRunning()) {
                for (ObjectAnimator a : animatorSet) {
                    a.reverse();
                }
            } else {
                ObjectAnimator slideBottomAnimator = (ObjectAnimator) AnimatorInflater.loadAnimator(Application.getContext(),
                        R.animator.bottom_slide_out);
                slideBottomAnimator.setTarget(sipActionsBar);
                slideBottomAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        sipActionsBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                slideBottomAnimator.start();

                ObjectAnimator slideTopAnimator = (ObjectAnimator) AnimatorInflater.loadAnimator(Application.getContext(),
                        R.animator.top_slide_out);
                slideTopAnimator.setTarget(topBar);
                slideTopAnimator.start();
                animatorSet = new ObjectAnimator[]{slideBottomAnimator, slideTopAnimator};
            }

            // Hiding the bars also closes the keypad, both when the bars are reversed and when new
            // animators start.
            showDtmfPanel(false);
        }
    }

    public void setSelfViewVisibility(int visibility) {
        Logger.d("setSelfViewVisibility %s", visibility);
        // The frame and its surface are set together so the preview and its container never
        // disagree.
        selfView.setVisibility(visibility);
        selfViewCore.setVisibility(visibility);
    }

    public void checkSelfViewVisibility(){
        // Only acts while minimized: if the self view is back inside the screen width, its
        // position is saved and it is moved off-screen again.
        if(isMinimized){
            Logger.d("checkSelfViewVisibility, getX = %d, currentX=%d", (int)selfView.getX(), (int)currentX);
            DisplayMetrics dm = Application.getContext().getResources().getDisplayMetrics();
            // keep the self view off-screen while minimized, remembering its position
            if(selfView.getX() < dm.widthPixels ){
                currentX = selfView.getX();
                selfView.setX(10000);
            }
        }
    }

    /**
     * Reduces the Linphone call state to the four layouts the two layout methods know.
     */
    private enum UiState {
        ENTERING_ADDRESS,
        RINGING,
        INCOMING,
        TALKING;

        public static UiState getStateByCallState(LinphoneCall.State callState) {
            // StreamsRunning is TALKING. The outgoing init, progress and ringing states and
            // Connected are RINGING. IncomingReceived is INCOMING. Any other state, including
            // CallEnd and CallReleased, falls back to ENTERING_ADDRESS.
            if(callState == LinphoneCall.State.StreamsRunning) {
                return TALKING;
            }
            if (callState == LinphoneCall.State.OutgoingRinging || callState == LinphoneCall.State.OutgoingInit
                    || callState == LinphoneCall.State.OutgoingProgress || callState == LinphoneCall.State.Connected) {
                return RINGING;
            } else if (callState == LinphoneCall.State.IncomingReceived) {
                return INCOMING;
            } else {
                return ENTERING_ADDRESS;
            }
        }
    }

}
