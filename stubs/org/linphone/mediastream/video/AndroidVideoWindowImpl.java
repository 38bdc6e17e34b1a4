/*
 * Stand-in for the linphone media library (org.linphone.mediastream), which cannot be had as a
 * build dependency. Watches the two video surfaces and tells its listener when each one can be
 * drawn on or is gone; no video is drawn.
 */
package org.linphone.mediastream.video;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class AndroidVideoWindowImpl {

	public interface VideoWindowListener {
		void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);

		void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw);

		void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);

		void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw);
	}

	private final SurfaceView renderingSurface;
	private final SurfaceView previewSurface;
	private final SurfaceHolder.Callback renderingCallback;
	private final SurfaceHolder.Callback previewCallback;

	public AndroidVideoWindowImpl(SurfaceView renderingSurface, SurfaceView previewSurface,
			final VideoWindowListener listener) {
		this.renderingSurface = renderingSurface;
		this.previewSurface = previewSurface;

		renderingCallback = new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				if (listener != null) {
					listener.onVideoRenderingSurfaceReady(AndroidVideoWindowImpl.this, AndroidVideoWindowImpl.this.renderingSurface);
				}
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				if (listener != null) {
					listener.onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl.this);
				}
			}
		};
		previewCallback = new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				if (listener != null) {
					listener.onVideoPreviewSurfaceReady(AndroidVideoWindowImpl.this, AndroidVideoWindowImpl.this.previewSurface);
				}
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				if (listener != null) {
					listener.onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl.this);
				}
			}
		};
		if (renderingSurface != null) {
			renderingSurface.getHolder().addCallback(renderingCallback);
		}
		if (previewSurface != null) {
			previewSurface.getHolder().addCallback(previewCallback);
		}
	}

	/**
	 * Stops watching the surfaces.
	 */
	public void release() {
		if (renderingSurface != null) {
			renderingSurface.getHolder().removeCallback(renderingCallback);
		}
		if (previewSurface != null) {
			previewSurface.getHolder().removeCallback(previewCallback);
		}
	}
}
