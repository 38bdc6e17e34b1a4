/*
 * Keeps the latest remote rendering window and local preview surface reported by Linphone, and
 * posts a LinphoneVideoViewChangeEvent on each change: the first flag and the window cover the
 * remote view, and the second flag and the surface cover the preview. onPause posts an event with
 * both flags set and both views null; onResume posts again whatever views are still held.
 */
package com.weltero.tpcontrol.sip;

import android.view.SurfaceView;

import com.weltero.tpcontrol.sip.bus.LinphoneVideoViewChangeEvent;
import com.weltero.tpcontrol.utils.Logger;

import de.greenrobot.event.EventBus;

import org.linphone.mediastream.video.AndroidVideoWindowImpl;

public final class LinphoneVideoListener implements AndroidVideoWindowImpl.VideoWindowListener {

  private final EventBus eventBus = EventBus.getDefault();
  private SurfaceView selfView;
  private AndroidVideoWindowImpl videoWindow;

  @Override
  public void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl androidVideoWindow, SurfaceView surfaceView) {
    // A repeated report for the window already held posts no event.
    if (videoWindow != androidVideoWindow) {
      Logger.d("onVideoRenderingSurfaceReady");
      videoWindow = androidVideoWindow;
      eventBus.post(new LinphoneVideoViewChangeEvent(true, androidVideoWindow, false, null));
    }
  }

  @Override
  public void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl androidVideoWindow) {
    Logger.d("onVideoRenderingSurfaceDestroyed");
    // Clearing the window lets a later ready call for the same window post again.
    videoWindow = null;
    eventBus.post(new LinphoneVideoViewChangeEvent(true, null, false, null));
  }

  @Override
  public void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl androidVideoWindow, SurfaceView surfaceView) {
    Logger.d("onVideoPreviewSurfaceReady");
    selfView = surfaceView;
    eventBus.post(new LinphoneVideoViewChangeEvent(false, null, true, surfaceView));
  }

  @Override
  public void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl androidVideoWindow) {
    Logger.d("onVideoPreviewSurfaceDestroyed");
    selfView = null;
    eventBus.post(new LinphoneVideoViewChangeEvent(false, null, true, null));
  }

  public void onPause() {
    eventBus.post(new LinphoneVideoViewChangeEvent(true, null, true, null));
  }

  public void onResume() {
    boolean videoViewReady = videoWindow != null;
    boolean selfViewReady = selfView != null;
    // Nothing is posted when neither view is held.
    if (selfViewReady || videoViewReady) {
      eventBus.post(new LinphoneVideoViewChangeEvent(videoViewReady, videoWindow, selfViewReady, selfView));
    }
  }

}
