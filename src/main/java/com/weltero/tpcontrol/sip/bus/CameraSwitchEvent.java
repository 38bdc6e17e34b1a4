/*
 * Bus message without fields; its type alone carries the camera-switch signal.
 */
package com.weltero.tpcontrol.sip.bus;

public class CameraSwitchEvent {

    public CameraSwitchEvent() {
        //no op
    }
}
