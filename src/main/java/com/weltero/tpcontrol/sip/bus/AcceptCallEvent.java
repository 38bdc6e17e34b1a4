/*
 * Bus message asking to accept the incoming call, with or without video.
 */
package com.weltero.tpcontrol.sip.bus;

public final class AcceptCallEvent {
    public final boolean isVideoEnabled;

    public AcceptCallEvent(boolean video) {
        isVideoEnabled = video;
    }
}
