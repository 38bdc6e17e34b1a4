/*
 * Bus message without fields; its type alone carries the terminate-call signal.
 */
package com.weltero.tpcontrol.sip.bus;

public final class CallTerminateEvent {

    public CallTerminateEvent() {
       //no op
    }
}
