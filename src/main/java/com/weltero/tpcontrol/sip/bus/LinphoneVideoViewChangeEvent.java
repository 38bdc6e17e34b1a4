/*
 * Bus message carrying a remote video window and a self-view surface, each paired with its own
 * changed flag.
 */
package com.weltero.tpcontrol.sip.bus;

import android.view.SurfaceView;

import org.linphone.mediastream.video.AndroidVideoWindowImpl;

public final class LinphoneVideoViewChangeEvent {
    public final boolean isVideoViewChanged;
    public final AndroidVideoWindowImpl videoWindow;

    public final boolean isSelfViewChanged;
    public final SurfaceView selfView;

    /**
     * All four values are stored as given; nothing here checks that a flag set to true comes with
     * a non-null view.
     */
    public LinphoneVideoViewChangeEvent(boolean isVideoViewChanged, AndroidVideoWindowImpl videoWindow, boolean isSelfViewChanged, SurfaceView selfView) {
        this.isVideoViewChanged = isVideoViewChanged;
        this.videoWindow = videoWindow;
        this.isSelfViewChanged = isSelfViewChanged;
        this.selfView = selfView;
    }
}
