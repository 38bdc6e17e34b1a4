/*
 * Runnable wrapper that asks the held VideoFillManager to dispose its video when it runs, so the
 * disposal can be posted or delayed on a handler.
 */
package com.weltero.tpcontrol.tp4.action;

import com.weltero.tpcontrol.tp4.manager.VideoFillManager;

public final class DisposeVideoAction implements Runnable {
    private final VideoFillManager videoFillManager;

    public DisposeVideoAction(final VideoFillManager videoFillManager) {
        this.videoFillManager = videoFillManager;
    }

    @Override
    public void run() {
        videoFillManager.disposeVideo();
    }
}
