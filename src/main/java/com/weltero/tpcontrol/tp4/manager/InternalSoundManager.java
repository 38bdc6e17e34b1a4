/*
 * Ties the internal sound volume, a port-0 level, to the media player's volume, to a mute channel
 * and to buttons that show the level as text. Holding an up or down channel steps the level once
 * and posts a delayed runnable on the player's UI handler; releasing the channel removes it. A
 * mute press toggles the channel and reapplies the player volume. onLevelChange refreshes the text
 * of address-43 buttons on the application handler, sets the player volume scaled to 0..1 and
 * saves the value. start restores the saved level.
 */
package com.weltero.tpcontrol.tp4.manager;

import android.content.Context;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.prefs.Preferences;
import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.action.InternalSoundAnimAction;
import com.weltero.tpcontrol.tp4.manager.intercom.Config;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.utils.ModelsHelper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

public final class InternalSoundManager implements Manager, PortCodeConstants, LevelManager.LevelChangeListener {

    public static final int LEVEL_MIN = 0;
    public static final int LEVEL_MAX = 100;

    private final Tp4Player tp4Player;
    // port 0, channel 152: internal sound mute
    private final Integer muteChannel = ModelsHelper.createPortCode((short) 0, CHANNEL_CODE_INTERNAL_SOUND_LEVEL_MUTE);
    /**
     * Maps the volume level code to the buttons bound to it; changeLevelByTimer writes only while
     * this set holds at least one button.
     */
    private final TreeMap<Short, HashSet<ButtonModel>> levels = new TreeMap<Short, HashSet<ButtonModel>>();
    private final Set<ButtonModel> managedButtons = Collections.synchronizedSet(new HashSet<ButtonModel>());
    /**
     * Scratch set that onLevelChange refills from managedButtons before each refresh.
     */
    private final Set<ButtonModel> managedButtonsCopy = Collections.synchronizedSet(new HashSet<ButtonModel>());
    private final LevelManager.LevelInfo levelInfoSound;
    private final Preferences preferences;

    public InternalSoundManager(Tp4Player tp4Player) {
        this.tp4Player = tp4Player;

        // port 0, level 4: internal sound volume
        levelInfoSound = tp4Player.levelManager.getLevelInfo(ModelsHelper.createPortCode((short) 0, LEVEL_CODE_INTERNAL_VOLUME));
        levelInfoSound.addLevelChangeListener(this);
        preferences = Application.getPreferences();
    }

    @Override
    public void start(Context context) {
        // Loads the saved level into the shared level info so the volume starts from the last
        // stored value.
        levelInfoSound.setValue(preferences.getBeepVolumeLevel());
    }

    private final Runnable animatorSound = new InternalSoundAnimAction(this);
    private Config config = null;

    @Override
    public void stop() {
    }

    @Override
    public void onLevelChange(Integer portCode, int value) {
        short port = ModelsHelper.getPort(portCode);
        if (port != 0) {
            return;
        }
        // Iterates a copy so attach or detach on managedButtons during the loop does not touch
        // the set being walked.
        managedButtonsCopy.clear();
        managedButtonsCopy.addAll(managedButtons);
        for (ButtonModel buttonModel : managedButtonsCopy) {
            setTextForModel(buttonModel);
        }
        // The volume is recomputed from the level and the mute channel rather than taken from
        // value, so a muted player stays at 0 while the level changes.
        tp4Player.mPlayer.setVolume(getVolume());
        preferences.setBeepVolumeLevel(value);
    }

    private int levelSoundDirection = 1;

    /**
     * Adds the current direction to the level and writes it only if the result stays within
     * 0..100. Example: 0 going down gives -1, so nothing changes.
     */
    public void nextValueForLevel(final short level) {
        int value;
        switch (level) {
            case LEVEL_CODE_INTERNAL_VOLUME:
                value = levelInfoSound.getValue() + levelSoundDirection;
                if (value < LEVEL_MIN || value > LEVEL_MAX) {
                    return;
                }
                changeLevelByTimer(level, value);
                break;
        }
    }

    /**
     * Returns true only for the port-0 internal sound channels it handles.
     */
    public boolean channelPressed(ButtonModel button) {
        boolean handled = false;
        if (button.getChannelPort() == 0) {
            switch(button.getChannelCode()) {
                case CHANNEL_CODE_INTERNAL_SOUND_LEVEL_UP:
                case CHANNEL_CODE_INTERNAL_SOUND_LEVEL_DOWN:
                    handled = true;
                    tp4Player.channelManager.setChannel(button.getChannelPortCode(), true);
                    levelSoundDirection = (button.getChannelCode() == CHANNEL_CODE_INTERNAL_SOUND_LEVEL_UP) ? 1 : -1;
                    startAnimation(LEVEL_CODE_INTERNAL_VOLUME);
                    break;
                case CHANNEL_CODE_INTERNAL_SOUND_LEVEL_MUTE:
                    handled = true;
                    // Inverts the current mute channel, then reapplies the volume: muting gives 0,
                    // and unmuting restores level/100.
                    boolean mute = !tp4Player.channelManager.getChannel(button.getChannelPortCode());
                    tp4Player.channelManager.setChannel(button.getChannelPortCode(), mute);
                    tp4Player.mPlayer.setVolume(getVolume());
                    break;
            }
        }
        return handled;
    }

    /**
     * Example: level 75 unmuted gives 0.75; when the mute channel is on, the result is 0 whatever
     * the level.
     */
    private float getVolume() {
        boolean isMute = tp4Player.channelManager.getChannel(muteChannel);
        return isMute ? 0f : ((float) levelInfoSound.getValue()) / LEVEL_MAX;
    }

    /**
     * Up and down switch the channel off and cancel stepping. Mute is reported as handled with no
     * change, because the toggle happened on press.
     */
    public boolean channelReleased(BaseModel baseModel) {
        boolean handled = false;
        if (baseModel.getChannelPort() == 0) {
            switch(baseModel.getChannelCode()) {
                case CHANNEL_CODE_INTERNAL_SOUND_LEVEL_UP:
                case CHANNEL_CODE_INTERNAL_SOUND_LEVEL_DOWN:
                    handled = true;
                    tp4Player.channelManager.setChannel(baseModel.getChannelPortCode(), false);
                    stopAnimation();
                    break;
                case CHANNEL_CODE_INTERNAL_SOUND_LEVEL_MUTE:
                    handled = true;
                    break;
            }
        }
        return handled;
    }

    /**
     * Address code 43 registers the button for text updates; the level code separately registers
     * it for stepping, and the text is set at once.
     */
    public void attach(final ButtonModel buttonModel) {
        short port = buttonModel.getAddressPort();
        if (port == 0) {
            switch(buttonModel.getAddressCode()) {
                case 43:
                    managedButtons.add(buttonModel);
                    setTextForModel(buttonModel);
                    break;
            }
        }

        port = buttonModel.getLevelPort();
        if (port == 0) {
            switch(buttonModel.getLevelCode()) {
                case LEVEL_CODE_INTERNAL_VOLUME:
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
     * Both removals happen only when the level port is 0; removing a button that is not registered
     * changes nothing.
     */
    public void detach(ButtonModel buttonModel) {
        short port = buttonModel.getLevelPort();
        if (port == 0) {
            managedButtons.remove(buttonModel);
            switch(buttonModel.getLevelCode()) {
                case LEVEL_CODE_INTERNAL_VOLUME:
                    HashSet<ButtonModel> containerModels = levels.get(buttonModel.getLevelCode());
                    if (containerModels != null) {
                        containerModels.remove(buttonModel);
                    }
                    break;
            }
        }
    }

    /**
     * The value is read before posting, so the text shows the level at the time of the change even
     * if the level moves again before the runnable runs.
     */
    private void setTextForModel(final ButtonModel buttonModel) {
        final int levelValue = levelInfoSound.getValue();
        Application.getHandler().post(new Runnable() {
            @Override
            public void run() {
                buttonModel.setText(String.valueOf(levelValue));
            }
        });
    }

    /**
     * Stepping needs at least one bound button; the value is then written straight to
     * levelInfoSound.
     */
    private void changeLevelByTimer(short level, int value) {
        HashSet<ButtonModel> containerModels = levels.get(level);
        if (containerModels != null && !containerModels.isEmpty()) {
            levelInfoSound.setValue(value);
        }
    }

    /**
     * Steps once immediately, then posts the animation runnable after 500 ms on the player's UI
     * handler.
     */
    private void startAnimation(final short level) {
        nextValueForLevel(level);
        tp4Player.uiHandler.postDelayed(animatorSound, 500L);
    }

    private void stopAnimation() {
        tp4Player.uiHandler.removeCallbacks(animatorSound);
    }

    /**
     * Invalid configs and configs equal to the stored one leave the stored config unchanged.
     */
    public void setConfig(Config conf) {
        if (conf.isValid() && !conf.equals(config)) {
            config = conf;
        }
    }

}
