/*
 * Runs the intercom on port 0 by keeping two shared levels, microphone gain and speaker volume, in
 * step with saved preferences, the RTP recorder and player, and the buttons that show those values
 * as text. Holding an up or down channel steps a level once and posts a delayed animation
 * runnable; releasing the channel removes that runnable. Level changes from LevelManager come back
 * through onLevelChange, which refreshes button text and passes the value on to preferences and
 * streams. startCommunication needs a valid Config from setConfig, ends any running session, then
 * takes a multicast lock and activates the streams for the configured mode; endCommunication and
 * stop undo this. Calls that update the fragment are posted to the application handler, and each
 * one checks again that the fragment is still attached.
 */
package com.weltero.tpcontrol.tp4.manager;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.widget.FrameLayout;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.activities.MainActivity;
import com.weltero.tpcontrol.fragments.IntercomFragmentView;
import com.weltero.tpcontrol.prefs.Preferences;
import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.action.IntercomMicAnimationAction;
import com.weltero.tpcontrol.tp4.action.IntercomSoundAnimationAction;
import com.weltero.tpcontrol.tp4.manager.intercom.Config;
import com.weltero.tpcontrol.tp4.manager.intercom.RtpStreamPlayer;
import com.weltero.tpcontrol.tp4.manager.intercom.RtpStreamRecorder;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.utils.ModelsHelper;
import com.weltero.tpcontrol.tp4.view.Tp4Layout;
import com.weltero.tpcontrol.utils.Logger;

import java.net.InetAddress;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class IntercomManager implements UIDependantManager, PortCodeConstants, LevelManager.LevelChangeListener {

    public static final int LEVEL_MIN = 0;
    public static final int LEVEL_MAX = 100;

    private final Tp4Player tp4Player;
    private final Handler handler;
    /**
     * Maps each intercom level code to the buttons bound to it; changeLevelByTimer needs at least
     * one entry to write a stepped value. attach fills it and detach empties it, but a set that
     * becomes empty stays in the map.
     */
    private final TreeMap<Short, HashSet<ButtonModel>> levels = new TreeMap<Short, HashSet<ButtonModel>>();
    /**
     * Buttons at address port 0 with code 46 or 47 whose text shows a level value; the set is
     * wrapped as synchronized so each add, remove or copy is atomic.
     */
    private final Set<ButtonModel> managedButtons = Collections.synchronizedSet(new HashSet<ButtonModel>());
    /**
     * Scratch copy of managedButtons used by onLevelChange. The loop walks the copy, so attach or
     * detach changing managedButtons meanwhile does not touch the set being iterated.
     */
    private final Set<ButtonModel> managedButtonsCopy = Collections.synchronizedSet(new HashSet<ButtonModel>());
    private final LevelManager.LevelInfo levelInfoMic;
    private final LevelManager.LevelInfo levelInfoSound;
    private final Preferences preferences;
    private IntercomFragmentView intercomFragmentView;
    /**
     * True only while a session is open; compareAndSet in start and end lets a single caller do
     * the setup or the teardown.
     */
    private final AtomicBoolean isInteracting = new AtomicBoolean(false);
    private final RtpStreamRecorder rtpStreamRecorder = new RtpStreamRecorder();
    private final RtpStreamPlayer rtpStreamPlayer = new RtpStreamPlayer();
    /**
     * Held only during a session and null otherwise, so endCommunication releases it at most once.
     */
    private WifiManager.MulticastLock multicastLock;

    /**
     * Registers this manager as listener on both intercom levels; start must run afterwards to
     * load saved volumes and mute states.
     */
    public IntercomManager(Tp4Player tp4Player, Handler handler) {
        this.tp4Player = tp4Player;
        this.handler = handler;

        // port 0, level 10: intercom microphone
        levelInfoMic = tp4Player.levelManager.getLevelInfo(ModelsHelper.createPortCode((short) 0, LEVEL_CODE_INTERCOM_MIC_LEVEL));
        levelInfoMic.addLevelChangeListener(this);

        // port 0, level 9: intercom speaker
        levelInfoSound = tp4Player.levelManager.getLevelInfo(ModelsHelper.createPortCode((short) 0, LEVEL_CODE_INTERCOM_SOUND_LEVEL));
        levelInfoSound.addLevelChangeListener(this);

        preferences = Application.getPreferences();
    }

    @Override
    public void start(Context context) {
        // Restores the last saved volumes into the shared level infos before the mute states are
        // restored.
        levelInfoMic.setValue(preferences.getIntercomMicVolume());
        levelInfoSound.setValue(preferences.getIntercomSpeakerVolume());

        Integer muteSound = ModelsHelper.createPortCode((short) 0, CHANNEL_CODE_INTERCOM_SOUND_LEVEL_MUTE);
        Integer muteMic = ModelsHelper.createPortCode((short) 0, CHANNEL_CODE_INTERCOM_MIC_LEVEL_MUTE);

        // Each mute channel is set from its saved flag, and the matching stream is muted to the
        // same value, so channelPressed later toggles from a state that matches the audio.
        boolean isMuted = preferences.isIntercomSpeakerMuted();
        tp4Player.channelManager.setChannel(muteSound, isMuted);
        rtpStreamPlayer.mute(isMuted);

        isMuted = preferences.isIntercomMicMuted();
        tp4Player.channelManager.setChannel(muteMic, isMuted);
        rtpStreamRecorder.mute(isMuted);
    }

    /**
     * Null until setConfig receives a valid config; while it is null startCommunication refuses to
     * start.
     */
    private Config config = null;

    @Override
    public void attachUi(Tp4Layout tp4layout, MainActivity mainActivity) {
        // The fragment may be absent from the layout; the field then stays null and every UI call
        // below does nothing.
        intercomFragmentView = (IntercomFragmentView) mainActivity.getFragmentManager().findFragmentById(R.id.intercom);
        if (intercomFragmentView != null) {
            intercomFragmentView.setResourceManager(tp4Player.resourceManager);
        }
    }

    @Override
    public void detachUi() {
        if (intercomFragmentView != null) {
            intercomFragmentView.setResourceManager(null);
            intercomFragmentView = null;
        }
    }

    @Override
    public void stop() {
        endCommunication();
    }

    @Override
    public void onLevelChange(Integer portCode, int value) {
        short port = ModelsHelper.getPort(portCode);
        if (port != 0) {
            return;
        }
        short code = ModelsHelper.getCode(portCode);
        // Walks a fresh copy of managedButtons, so attach or detach changing the set during the
        // loop cannot disturb the iteration.
        managedButtonsCopy.clear();
        managedButtonsCopy.addAll(managedButtons);
        for (ButtonModel buttonModel : managedButtonsCopy) {
            setTextForModel(buttonModel);
        }

        switch (code) {
            case LEVEL_CODE_INTERCOM_MIC_LEVEL:
                preferences.setIntercomMicVolume(value);
                rtpStreamRecorder.setGain(value);
                break;
            case LEVEL_CODE_INTERCOM_SOUND_LEVEL:
                preferences.setIntercomSpeakerVolume(value);
                rtpStreamPlayer.setVolume(value);
                break;
        }
    }

    private Runnable intercomMicAnimationAction = new IntercomMicAnimationAction(this);
    private Runnable intercomSoundAnimationAction = new IntercomSoundAnimationAction(this);

    private int levelMicDirection = 1;
    private int levelSoundDirection = 1;

    /**
     * Steps the level by the current direction, +1 or -1, and writes it only if it stays within
     * LEVEL_MIN..LEVEL_MAX. Example: mic at 100 going up gives 101, so the method returns with no
     * change; at 99 the level becomes 100. Other level codes are ignored.
     */
    public void nextValueForLevel(final short level) {
        switch (level) {
            case LEVEL_CODE_INTERCOM_MIC_LEVEL:
                int value = levelInfoMic.getValue() + levelMicDirection;
                if (value < LEVEL_MIN || value > LEVEL_MAX) {
                    return;
                }
                changeLevelByTimer(level, value);
                break;
            case LEVEL_CODE_INTERCOM_SOUND_LEVEL:
                value = levelInfoSound.getValue() + levelSoundDirection;
                if (value < LEVEL_MIN || value > LEVEL_MAX) {
                    return;
                }
                changeLevelByTimer(level, value);
                break;
        }
    }

    /**
     * Returns true only for the port-0 intercom channels it recognises; any other button is left
     * untouched and false is returned.
     */
    public boolean channelPressed(ButtonModel button) {
        boolean handled = false;
        if (button.getChannelPort() == 0) {
            switch(button.getChannelCode()) {
                case CHANNEL_CODE_INTERCOM_SOUND_LEVEL_UP:
                case CHANNEL_CODE_INTERCOM_SOUND_LEVEL_DOWN:
                    handled = true;
                    tp4Player.channelManager.setChannel(button.getChannelPortCode(), true);
                    // The direction is stored before startAnimation so that the first step and
                    // every later step move the same way.
                    levelSoundDirection = (button.getChannelCode() == CHANNEL_CODE_INTERCOM_SOUND_LEVEL_UP) ? 1 : -1;
                    startAnimation(LEVEL_CODE_INTERCOM_SOUND_LEVEL);
                    break;
                case CHANNEL_CODE_INTERCOM_MIC_LEVEL_UP:
                case CHANNEL_CODE_INTERCOM_MIC_LEVEL_DOWN:
                    handled = true;
                    tp4Player.channelManager.setChannel(button.getChannelPortCode(), true);
                    levelMicDirection = (button.getChannelCode() == CHANNEL_CODE_INTERCOM_MIC_LEVEL_UP) ? 1 : -1;
                    startAnimation(LEVEL_CODE_INTERCOM_MIC_LEVEL);
                    break;
                case CHANNEL_CODE_INTERCOM_SOUND_LEVEL_MUTE:
                case CHANNEL_CODE_INTERCOM_MIC_LEVEL_MUTE:
                    handled = true;
                    // Toggles by inverting the current channel state. Example: the channel is
                    // false, so isMuted becomes true, the channel is set to true, the flag is
                    // saved and the matching stream is muted.
                    boolean isMuted = !tp4Player.channelManager.getChannel(button.getChannelPortCode());
                    tp4Player.channelManager.setChannel(button.getChannelPortCode(), isMuted);

                    if (button.getChannelCode() == CHANNEL_CODE_INTERCOM_SOUND_LEVEL_MUTE) {
                        preferences.setIntercomSpeakerMuted(isMuted);
                        rtpStreamPlayer.mute(isMuted);
                    } else {
                        preferences.setIntercomMicMuted(isMuted);
                        rtpStreamRecorder.mute(isMuted);
                    }
                    break;
            }
        }
        return handled;
    }

    /**
     * For up and down it switches the channel off and removes the pending animation runnable,
     * which stops the stepping. Mute channels report handled but change nothing, because the
     * toggle already happened on press.
     */
    public boolean channelReleased(BaseModel baseModel) {
        boolean handled = false;
        if (baseModel.getChannelPort() == 0) {
            switch(baseModel.getChannelCode()) {
                case CHANNEL_CODE_INTERCOM_SOUND_LEVEL_UP:
                case CHANNEL_CODE_INTERCOM_SOUND_LEVEL_DOWN:
                    handled = true;
                    tp4Player.channelManager.setChannel(baseModel.getChannelPortCode(), false);
                    stopAnimation(LEVEL_CODE_INTERCOM_SOUND_LEVEL);
                    break;
                case CHANNEL_CODE_INTERCOM_MIC_LEVEL_UP:
                case CHANNEL_CODE_INTERCOM_MIC_LEVEL_DOWN:
                    handled = true;
                    tp4Player.channelManager.setChannel(baseModel.getChannelPortCode(), false);
                    stopAnimation(LEVEL_CODE_INTERCOM_MIC_LEVEL);
                    break;
                case CHANNEL_CODE_INTERCOM_SOUND_LEVEL_MUTE:
                case CHANNEL_CODE_INTERCOM_MIC_LEVEL_MUTE:
                    handled = true;
            }
        }
        return handled;
    }

    /**
     * A button can be registered in two independent ways: by address code, which keeps its text
     * showing a level, and by level code, which lets changeLevelByTimer write through it. Its text
     * is set at once, so it shows the current value before any change arrives.
     */
    public void attach(final ButtonModel buttonModel) {
        short port = buttonModel.getAddressPort();
        if (port == 0) {
            switch(buttonModel.getAddressCode()) {
                case 46:
                case 47:
                    managedButtons.add(buttonModel);
                    setTextForModel(buttonModel);
                    break;
            }
        }

        port = buttonModel.getLevelPort();
        if (port == 0) {
            switch(buttonModel.getLevelCode()) {
                case LEVEL_CODE_INTERCOM_SOUND_LEVEL:
                case LEVEL_CODE_INTERCOM_MIC_LEVEL:
                    HashSet<ButtonModel> containerModels = levels.get(buttonModel.getLevelCode());
                    if (containerModels == null) {
                        containerModels = new HashSet<ButtonModel>();
                        levels.put(buttonModel.getLevelCode(), containerModels);
                    }
                    containerModels.add(buttonModel);
                    break;
            }
        }
    }

    /**
     * Removes the button from managedButtons whenever its address port is 0, whatever its code;
     * removing a button that is not there changes nothing.
     */
    public void detach(ButtonModel buttonModel) {
        if (buttonModel.getAddressPort() == 0) {
            managedButtons.remove(buttonModel);
        }
        short port = buttonModel.getLevelPort();
        if (port == 0) {
            switch(buttonModel.getLevelCode()) {
                case LEVEL_CODE_INTERCOM_SOUND_LEVEL:
                case LEVEL_CODE_INTERCOM_MIC_LEVEL:
                    HashSet<ButtonModel> containerModels = levels.get(buttonModel.getLevelCode());
                    if (containerModels != null) {
                        containerModels.remove(buttonModel);
                    }
                    break;
            }
        }
    }

    private void setTextForModel(ButtonModel buttonModel) {
        // address 47 shows the microphone level, anything else the speaker level
        short levelCode = buttonModel.getAddressCode() == 47 ? LEVEL_CODE_INTERCOM_MIC_LEVEL : LEVEL_CODE_INTERCOM_SOUND_LEVEL;
        int levelValue = (levelCode == LEVEL_CODE_INTERCOM_MIC_LEVEL) ? levelInfoMic.getValue() : levelInfoSound.getValue();
        buttonModel.setText(String.valueOf(levelValue));
    }

    /**
     * Stepping has no effect unless at least one button is bound to the level. The level to write
     * is looked up through the level port code of whichever bound button the iterator returns
     * first.
     */
    private void changeLevelByTimer(short level, int value) {
        HashSet<ButtonModel> containerModels = levels.get(level);
        if (containerModels != null && !containerModels.isEmpty()) {
            ButtonModel buttonModel = containerModels.iterator().next();
            tp4Player.levelManager.getLevelInfo(buttonModel.getLevelPortCode()).setValue(value);
        }
    }

    /**
     * Takes one step right away, so a short tap moves the level by one, then posts the animation
     * runnable for that level after 500 ms; channelReleased removes it.
     */
    private void startAnimation(final short level) {
        nextValueForLevel(level);
        if (level == LEVEL_CODE_INTERCOM_MIC_LEVEL) {
            handler.postDelayed(intercomMicAnimationAction, 500L);
        } else {
            handler.postDelayed(intercomSoundAnimationAction, 500L);
        }
    }

    private void stopAnimation(final short level) {
        if (level == LEVEL_CODE_INTERCOM_MIC_LEVEL) {
            handler.removeCallbacks(intercomMicAnimationAction);
        } else {
            handler.removeCallbacks(intercomSoundAnimationAction);
        }
    }

    /**
     * Writes the shared level directly; no range check is applied here, unlike nextValueForLevel.
     */
    public void setLevelMic(int level) {
        levelInfoMic.setValue(level);
    }

    public void setLevelSound(int level) {
        levelInfoSound.setValue(level);
    }

    /**
     * Sets the mic mute as channel 176 does: the channel, the saved flag and the recorder.
     */
    public void muteMic(boolean isChecked) {
        tp4Player.channelManager.setChannel(ModelsHelper.createPortCode((short) 0, CHANNEL_CODE_INTERCOM_MIC_LEVEL_MUTE), isChecked);
        preferences.setIntercomMicMuted(isChecked);
        rtpStreamRecorder.mute(isChecked);
    }

    /**
     * compareAndSet makes the teardown run once per session, so stop after an earlier end does
     * nothing. The lock is released, the fragment gets the parameters 2, -1, -1, and both streams
     * are deactivated.
     */
    public void endCommunication() {
        if (isInteracting.compareAndSet(true, false)) {
            if (multicastLock != null) {
                Logger.v("UDP lock released");
                multicastLock.release();
                multicastLock = null;
            }
            intercomSetUIParams(2, -1, -1);
            rtpStreamRecorder.deactivate();
            rtpStreamPlayer.deactivate();
        }
    }

    /**
     * Any running session is ended first, so each start opens fresh streams. Mode, host and ports
     * are read from config; without a valid ^ICS stored by setConfig nothing starts.
     */
    public void startCommunication() {
        if (config == null) {
            Logger.w("Intercom is not set up");
            return;
        }
        endCommunication();
        // Succeeds after the endCommunication above has cleared the flag, so each call opens a new
        // session.
        if (isInteracting.compareAndSet(false, true)) {
            if (multicastLock == null) {
                WifiManager wm = (WifiManager) Application.getContext().getSystemService(Context.WIFI_SERVICE);
                // Without a WifiManager no lock is taken, and the session goes ahead without one.
                if (wm != null) {
                    Logger.v("UDP lock acquired");
                    multicastLock = wm.createMulticastLock("TPControlLock");
                    multicastLock.acquire();
                }
            }
            int currentMode = config.getMode();
            InetAddress rtpHost = config.getIp();
            // Listen activates only the player on the receive port, talk activates only the
            // recorder on the talk port, and both activates both.
            switch (currentMode) {
                case Config.MODE_LISTEN:
                    rtpStreamPlayer.activate(rtpHost, config.getReceivePort());
                    break;
                case Config.MODE_TALK:
                    rtpStreamRecorder.activate(rtpHost, config.getTalkPort());
                    break;
                case Config.MODE_BOTH:
                    rtpStreamPlayer.activate(rtpHost, config.getReceivePort());
                    rtpStreamRecorder.activate(rtpHost, config.getTalkPort());
                    break;
            }
            intercomSetWillShow(true, currentMode);
        }
    }

    /**
     * Invalid configs are ignored and the previous one is kept; an equal config is not replaced. A
     * new config takes effect only at the next startCommunication, and a running session keeps its
     * streams.
     */
    public void setConfig(Config conf) {
        if (conf.isValid() && !conf.equals(config)) {
            config = conf;
        }
    }

    public void setScale(FrameLayout.LayoutParams lp, float coefficientWidth, float coefficientHeight) {
        if (intercomFragmentView != null) {
            intercomFragmentView.setLayoutParamsScale(lp, coefficientWidth, coefficientHeight);
        }
    }

    /**
     * Posts to the application handler and reads the field again inside run, because detachUi may
     * clear it between the post and the run.
     */
    public void intercomSetUIParams(final int k, final int x, final int y) {
        if (intercomFragmentView != null) {
            Application.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    IntercomFragmentView view = intercomFragmentView;
                    if (view != null) {
                        view.setParams(k, x, y);
                    }
                }
            });
        }
    }

    public void intercomSetWillShow(final boolean showed, final int intercomMode) {
        if (intercomFragmentView != null) {
            Application.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    IntercomFragmentView view = intercomFragmentView;
                    if (view != null) {
                        view.setIntercomMode(intercomMode);
                        view.setWillShow(showed);
                    }
                }
            });
        }
    }
}
