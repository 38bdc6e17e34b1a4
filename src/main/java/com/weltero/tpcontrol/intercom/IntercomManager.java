/*
 * Bridges the panel's port-0 controls to intercom audio: level codes 9 and 10 hold the speaker and
 * mic levels, address codes 46 and 47 show them as text, and channels 171 to 176 step levels or
 * toggle mute. One int array counts active displays and holds channel states, and a held step
 * button runs a repeating timer that changes a level. Changes are echoed to the panel through
 * InternalCommand and, when they come from the panel, passed to Intercom. Intercom calls in the
 * other way with needSay off, so the two never recurse.
 */
package com.weltero.tpcontrol.intercom;

import com.weltero.tpcontrol.command.InternalCommand;
import com.weltero.tpcontrol.event.Port0Manager;
import com.weltero.tpcontrol.utils.Logger;
import com.weltero.tpcontrol.view.AbstractComponent;
import com.weltero.tpcontrol.view.AbstractElement;

import java.util.Timer;
import java.util.TimerTask;

public class IntercomManager implements Port0Manager {

    private static final int LEVEL_REPEAT_TIME = 100;
    public static final int LEVEL_MAX = 100;
    private static final int LEVEL_MIN = 0;
    private static final int LEVEL_SOUND = 0;
    private static final int LEVEL_MIC = 1;

    /**
     * Channel code minus 167 indexes codes: 171..176 map to 4..9, after the four counters at 0..3,
     * which fills the ten slots.
     */
    private static final int CHANNEL_DIFF = 167;
    private static final int ADDRESS_SOUND = 2;
    private static final int ADDRESS_MIC = 3;

    private int levelSound = LEVEL_SOUND;
    private int levelMic = LEVEL_MIN;
    /**
     * Slots 0..3 count active sound-level, mic-level, sound-text and mic-text displays; slots 4..9
     * hold the on/off state of channels 171..176.
     */
    private int[] codes = new int[10];
    /**
     * At most one repeating timer per kind; starting a new one cancels the old one.
     */
    private Timer clockTimerSound,clockTimerMic;


    /**
     * Pushes stored levels only to kinds with at least one active display.
     */
    public void sendCurrentLevel(){
        if(codes[LEVEL_SOUND] > 0){
            changeLevel((short) 9);
        }
        if(codes[LEVEL_MIC] > 0){
            changeLevel((short) 10);
        }
    }

    // level code 9 is the speaker, 10 the microphone; address codes 46 and 47 show their values
    private void levelChanged(short code, int level, boolean needSay){

        if(code == 9){
            levelSound = level;
            if(codes[ADDRESS_SOUND] > 0){
                changeText((short) 46, level);
            }
            if(needSay){
                // With needSay true the volume call passes false, so Intercom applies the level
                // directly and does not route back here.
                Intercom.getInstance(true).setSpeakerVolume(level, needSay?false:true);
            }
        }else if(code == 10){
            levelMic = level;
            if(codes[ADDRESS_MIC] > 0){
                changeText((short) 47, level);
            }
            if(needSay){
                Intercom.getInstance(true).setMicVolume(level, needSay?false:true);
            }
        }
    }

    public void levelChanged(short code, int level) {
        levelChanged(code, level, true);
    }

    /**
     * The level is sent as text, e.g. 75 becomes "75".
     */
    public void changeText(short code, int level) {
        InternalCommand.changeAddressText((short) 0, code, level+"");
    }

    /**
     * Only text displays count here; level displays are matched by the isLevel methods.
     */
    public static boolean isReceiver(AbstractElement baseElement) {
        return isAddressReceiver(baseElement);
    }

    public static boolean isLevelReceiver(AbstractElement baseElement) {
        Short port = baseElement.getXMLModel().getLevelPort();
        Short code = baseElement.getXMLModel().getLevelCode();
        return (port != null && port.shortValue() == 0) && code != null && (code.shortValue() == 9 || code.shortValue() == 10);
    }

    public static boolean isLevelSoundReceiver(AbstractElement baseElement) {
        Short port = baseElement.getXMLModel().getLevelPort();
        Short code = baseElement.getXMLModel().getLevelCode();
        return (port != null && port.shortValue() == 0) && code != null && code.shortValue() == 9;
    }

    public static boolean isLevelMicReceiver(AbstractElement baseElement) {
        Short port = baseElement.getXMLModel().getLevelPort();
        Short code = baseElement.getXMLModel().getLevelCode();
        return (port != null && port.shortValue() == 0) && code != null && code.shortValue() == 10;
    }

    public static boolean isAddressReceiver(AbstractElement baseElement) {
        Short port = baseElement.getXMLModel().getAddressPort();
        Short code = baseElement.getXMLModel().getAddressCode();
        return (port != null && port.shortValue() == 0) && code != null && (code.shortValue() == 46 || code.shortValue() == 47);
    }

    /**
     * Sends the stored level, so callers update it first.
     */
    private void changeLevel(short code){
        int levelValue = (code == 9)?levelSound:levelMic;
        InternalCommand.changeLevelValue((short) 0, code, levelValue);
    }

    /**
     * Counts the active level displays, which sendCurrentLevel updates, and address displays. Only
     * the first address display (count reaching 1) triggers pushing the current value.
     */
    public void onComponentActivate(AbstractComponent component) {
        if (isLevelSoundReceiver(component)) {
            codes[LEVEL_SOUND] += 1;
        } else if (isLevelMicReceiver(component)) {
            codes[LEVEL_MIC] += 1;
        }
        Short port = component.getXMLModel().getAddressPort();
        Short code = component.getXMLModel().getAddressCode();
        // Text displays are counted even when the same component is also a level display.
        if (port != null && port.shortValue() == 0 && code != null) {
            if(code.shortValue() == 46){
                codes[ADDRESS_SOUND] += 1;
                if(codes[ADDRESS_SOUND] == 1){
                    // needSay false only refreshes the first display's text and leaves audio
                    // alone.
                    levelChanged((short) 9,levelSound,false);
                }
            }else if(code.shortValue() == 47){
                codes[ADDRESS_MIC] += 1;
                if(codes[ADDRESS_MIC] == 1){
                    levelChanged((short) 10,levelMic,false);
                }
            }
        }
    }

    /**
     * Counters never drop below zero, so an extra passivate is ignored.
     */
    public void onComponentPassivate(AbstractComponent component) {
        if (isLevelSoundReceiver(component) && codes[LEVEL_SOUND] > 0) {
            codes[LEVEL_SOUND] -= 1;
        } else if (isLevelMicReceiver(component) && codes[LEVEL_MIC] > 0) {
            codes[LEVEL_MIC] -= 1;
        }
        Short port = component.getXMLModel().getAddressPort();
        Short code = component.getXMLModel().getAddressCode();
        if (port != null && port.shortValue() == 0 && code != null) {
            if(code.shortValue() == 46 && codes[ADDRESS_SOUND] > 0){
                codes[ADDRESS_SOUND] -= 1;
            }else if(code.shortValue() == 47 && codes[ADDRESS_MIC] > 0){
                codes[ADDRESS_MIC] -= 1;
            }
        }
    }

    // channels 171/172 step the speaker level up/down, 174/175 the microphone level,
    // 173 and 176 toggle speaker and microphone mute
	public void inputChannel(boolean isTouched, short code) {
        // Mute channels toggle on press and ignore release; the new state is echoed to the panel
        // and stored in Intercom's static flags, which are saved when the worker exits.
        if(code == 173 || code == 176){
            if(isTouched){
                // E.g. the first press of 176 finds codes[9] at 0 and sets it to 1, turning mic
                // mute on; the next press sets it back to 0.
                int state = (codes[code-CHANNEL_DIFF] == 0)?1:0;
                codes[code-CHANNEL_DIFF] = state;
                InternalCommand.changeChannel((short) 0, code, state);
                if (code == 176) {
                    Intercom.micMute = (state != 0);
                } else {
                    Intercom.spkMute = (state != 0);
                }
            }
            return;
        }

        // Expects a code in 171..175 here, so that code minus 167 stays within the array.
        int state = isTouched?1:0;
        codes[code-CHANNEL_DIFF] = state;
        InternalCommand.changeChannel((short) 0, code, state);

        if (!isTouched){
            if(code == 171 || code == 172){
                if(clockTimerSound != null){
                    clockTimerSound.cancel();
                    clockTimerSound = null;
                }
            }else{
                if(clockTimerMic != null){
                    clockTimerMic.cancel();
                    clockTimerMic = null;
                }
            }
        }else if(code == 171 || code == 172){
            if(clockTimerSound != null){
                clockTimerSound.cancel();
                clockTimerSound = null;
            }
            clockTimerSound = new Timer();
            // Delay 0 gives one step at press and then one every 100 ms while held; 171 and 174
            // step up by one, 172 and 175 step down. Holding 171 from 40 gives steps at 0, 100,
            // 200, 300 and 400 ms, reaching 45.
            clockTimerSound.schedule(new Task(false, (code == 171)?1:-1), 0, LEVEL_REPEAT_TIME);
        }else{
            if(clockTimerMic != null){
                clockTimerMic.cancel();
                clockTimerMic = null;
            }
            clockTimerMic = new Timer();
            clockTimerMic.schedule(new Task(true, (code == 174)?1:-1), 0, LEVEL_REPEAT_TIME);
        }
	}


    /**
     * Runs on the Timer's own background thread, so level changes from held buttons happen off the
     * caller's thread.
     */
    private class Task extends TimerTask {
        private boolean isMic;
        private int step;
        public Task(boolean isMic, int step){
            this.isMic = isMic;
            this.step = step;
        }
        public void run() {
            if(isMic){
                timerMicSignal(step);
            }else{
                timerSoundSignal(step);
            }
        }
    }

    private void timerMicSignal(int step){
        int newLevel = levelMic + step;
        // A step past the range is skipped, not clamped: at 100, +1 gives 101 and nothing happens,
        // so holding at a limit does nothing.
        if(step<0?(newLevel >= LEVEL_MIN):(newLevel <= LEVEL_MAX)){
            // needSay true passes the new level to Intercom's audio; changeLevel then updates the
            // level display.
            levelChanged((short) 10, newLevel, true);
            changeLevel((short) 10);
        }
    }

    private void timerSoundSignal(int step){
        int newLevel = levelSound + step;
        if(step<0?(newLevel>=LEVEL_MIN):(newLevel <= LEVEL_MAX)){
            levelChanged((short) 9, newLevel, true);
            changeLevel((short) 9);
        }
    }

    /**
     * Clamps to 0..100, so -5 becomes 0. Only when the clamped value differs from the stored one
     * does it record it and refresh text and level displays; the clamped value is returned either
     * way for Intercom to apply.
     */
    private int setLevel(short code, int level){
        int newLevel = level;
        if(level<LEVEL_MIN){
            newLevel = LEVEL_MIN;
        }else if(level>LEVEL_MAX){
            newLevel = LEVEL_MAX;
        }
        if((code == 9 && newLevel != levelSound)||
                code == 10 && newLevel != levelMic){
            levelChanged(code, newLevel, false);
            changeLevel(code);
        }
        return newLevel;
    }

    public int setLevelMic(int level){
        return setLevel((short) 10, level);
    }

    public int setLevelSound(int level){
        return setLevel((short) 9, level);
    }

    public static boolean hasChannelPair(short port, short inputCode) {
        if (port == 0) {
            if (inputCode >= 171 && inputCode <= 176) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasLevelPair(short port, short code) {
        if (port == 0 && (code == 9 || code == 10)) {
            return true;
        }
        return false;
    }

    /**
     * Replays a press on each mute channel that should be on; since presses toggle, this assumes
     * those channels start off.
     */
    public void muteChannelsOn(boolean spkMute, boolean micMute) {
        if(spkMute){
            inputChannel(true, (short) 173);
        }
        if(micMute){
            inputChannel(true, (short) 176);
        }
    }

    /**
     * Each timer is cancelled in its own try, so a failure on one still cancels the other.
     */
    public void destroy(){
		try {
            if (clockTimerMic != null) {
                clockTimerMic.cancel();
                clockTimerMic = null;
            }
        } catch (Exception ex) {
            Logger.d(ex.toString());
        }
		try {
			if (clockTimerSound != null) {
                clockTimerSound.cancel();
                clockTimerSound = null;
            }
        } catch (Exception ex) {
            Logger.d(ex.toString());
        }
	}
}
