/*
 * Bus message carrying a video on/off flag; unlike the other events, its field is not final.
 */
package com.weltero.tpcontrol.sip.bus;

public class VideoEnableEvent {
    public boolean enabled;

    public VideoEnableEvent(boolean enable) {
        enabled = enable;
    }
}
