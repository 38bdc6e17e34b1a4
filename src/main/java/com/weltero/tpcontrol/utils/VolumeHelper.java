/*
 * Converts a volume percentage into a step of the music stream's volume range.
 */
package com.weltero.tpcontrol.utils;

import android.content.Context;
import android.media.AudioManager;

import com.weltero.tpcontrol.AppContext;

public class VolumeHelper {
    private static VolumeHelper instance;

    private VolumeHelper(){}

    /**
     * Created on first call, without locking.
     */
    public static VolumeHelper getInstance(){
        if(instance == null){
            instance = new VolumeHelper();
        }
        return instance;
    }

    /**
     * Returns -1 outside 0 to 100. Integer division truncates, so with a maximum of 15, 50 percent
     * gives 750/100 = 7.
     */
    public int convertPercentToValue(int valumeInPercents){
        int value = -1;
        if(valumeInPercents>=0 && valumeInPercents <= 100){
            final AudioManager audioManager = (AudioManager) AppContext.getInstance().getContext().getSystemService(Context.AUDIO_SERVICE);
            final int maxVolumeValue = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            value = maxVolumeValue*valumeInPercents/100;
        }
        return value;
    }
}
