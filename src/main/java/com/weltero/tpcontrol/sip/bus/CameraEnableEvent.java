/*
 * Bus message without fields; its type alone carries the camera-enable signal.
 */
package com.weltero.tpcontrol.sip.bus;

public class CameraEnableEvent {

    public CameraEnableEvent() {
        //no op
    }
}
