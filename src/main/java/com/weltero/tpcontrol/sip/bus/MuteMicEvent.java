/*
 * Bus message without fields; its type alone carries the mute-microphone signal.
 */
package com.weltero.tpcontrol.sip.bus;

public class MuteMicEvent {

    public MuteMicEvent() {
        //no op
    }
}
