/*
 * Bus message without fields; its type alone carries the decline-call signal.
 */
package com.weltero.tpcontrol.sip.bus;

public final class DeclineCallEvent {

    public DeclineCallEvent() {
    }
}
