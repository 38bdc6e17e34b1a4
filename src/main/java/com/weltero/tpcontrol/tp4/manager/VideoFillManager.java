package com.weltero.tpcontrol.tp4.manager;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.weltero.tpcontrol.activities.MainActivity;
import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.action.DisposeVideoAction;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.view.BaseView;
import com.weltero.tpcontrol.tp4.view.Tp4Layout;
import com.weltero.tpcontrol.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Shows the video URL of a view's current state as a stream over the views whose video fill is
 * STREAM. Each such view gets a TextureView child, drawn over the view's own state, and a
 * MediaPlayer that plays the URL into it. The video views are children of the panel's views, so
 * they follow the layout's scale, position and visibility. Every method runs on the UI thread.
 */
public final class VideoFillManager implements UIDependantManager {

    private final Handler handler;
    private final DisposeVideoAction disposeVideoAction;
    private final HashMap<BaseView, VideoStream> streams = new HashMap<>();
    /**
     * URLs whose video (picture) or audio is muted by ^DMM. A stream of such a URL that starts
     * later is muted too.
     */
    private final HashSet<String> mutedVideoUrls = new HashSet<>();
    private final HashSet<String> mutedAudioUrls = new HashSet<>();
    private Tp4Layout layout;

    public VideoFillManager(Tp4Player tp4Player) {
        this.handler = tp4Player.uiHandler;
        this.disposeVideoAction = new DisposeVideoAction(this);
    }

    /**
     * A session starts with every stream unmuted.
     */
    @Override
    public void start(Context context) {
        mutedVideoUrls.clear();
        mutedAudioUrls.clear();
    }

    /**
     * The streams are released on the UI thread, as they own views.
     */
    @Override
    public void stop() {
        handler.post(disposeVideoAction);
    }

    @Override
    public void attachUi(Tp4Layout view, MainActivity activity) {
        this.layout = view;
    }

    /**
     * The panel's views leave the screen with the layout, so their streams stop.
     */
    @Override
    public void detachUi() {
        disposeVideo();
        this.layout = null;
    }

    /**
     * Called after the layout got a new scale or size. The video views are measured and drawn
     * again within their views.
     */
    public void applyScale() {
        if (layout == null) {
            return;
        }
        for (VideoStream stream : streams.values()) {
            stream.textureView.requestLayout();
            stream.textureView.invalidate();
        }
    }

    /**
     * Puts a video view over the view and plays its state's video URL there. A view that has one
     * already keeps it.
     */
    public void attachSurfaceView(BaseView view) {
        if (!streams.containsKey(view)) {
            streams.put(view, new VideoStream(view));
        }
    }

    /**
     * Stops the view's stream and takes its video view away.
     */
    public void detachSurfaceView(BaseView view) {
        final VideoStream stream = streams.remove(view);
        if (stream != null) {
            stream.dispose();
        }
    }

    /**
     * Plays the video URL of the view's current state, if the view shows a stream and the URL
     * differs from the one playing.
     */
    public void changeVideoSource(BaseView view) {
        final VideoStream stream = streams.get(view);
        if (stream != null && !TextUtils.equals(stream.url, getVideoUrl(view))) {
            stream.open();
        }
    }

    /**
     * Stops every stream and takes every video view away.
     */
    public void disposeVideo() {
        final ArrayList<VideoStream> disposed = new ArrayList<>(streams.values());
        streams.clear();
        for (VideoStream stream : disposed) {
            stream.dispose();
        }
    }

    /**
     * Mutes or unmutes the picture and the sound of the streams that play the URL. A muted picture
     * lets the view's own state show through.
     */
    public void muteStream(boolean video, boolean audio, String url) {
        if (video) {
            mutedVideoUrls.add(url);
        } else {
            mutedVideoUrls.remove(url);
        }
        if (audio) {
            mutedAudioUrls.add(url);
        } else {
            mutedAudioUrls.remove(url);
        }
        for (VideoStream stream : streams.values()) {
            if (url.equals(stream.url)) {
                stream.applyMute();
            }
        }
    }

    private static String getVideoUrl(BaseView view) {
        return view.baseModel.getCurrentState().getVideoUrl();
    }

    /**
     * A video view takes the size of its view's model, whatever size the view is offered by its
     * parent.
     */
    private static final class VideoSurface extends TextureView {
        private final BaseModel model;

        VideoSurface(Context context, BaseModel model) {
            super(context);
            this.model = model;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(model.getWidth(), model.getHeight());
        }
    }

    /**
     * The video view of one view and the player that plays into it. The player is built once the
     * video view has a surface, which is when it is first drawn on screen.
     */
    private final class VideoStream implements TextureView.SurfaceTextureListener,
            MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
        private final BaseView view;
        private final VideoSurface textureView;
        private Surface surface;
        private MediaPlayer mediaPlayer;
        private String url;

        VideoStream(BaseView view) {
            this.view = view;
            this.url = getVideoUrl(view);
            textureView = new VideoSurface(view.getContext(), view.baseModel);
            textureView.setSurfaceTextureListener(this);
            applyMute();
            view.addView(textureView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }

        /**
         * Plays the current video URL of the view, in place of what played before.
         */
        void open() {
            releasePlayer();
            url = getVideoUrl(view);
            applyMute();
            if (surface == null || TextUtils.isEmpty(url)) {
                return;
            }
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnErrorListener(this);
            try {
                mediaPlayer.setDataSource(url);
                mediaPlayer.setSurface(surface);
                applyMute();
                mediaPlayer.prepareAsync();
            } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
                Logger.e("Can not play video stream %s: %s", url, e);
                releasePlayer();
            }
        }

        void applyMute() {
            final boolean isVideoMuted = url != null && mutedVideoUrls.contains(url);
            final boolean isAudioMuted = url != null && mutedAudioUrls.contains(url);
            // An invisible video view keeps its surface, so the player goes on.
            textureView.setVisibility(isVideoMuted ? View.INVISIBLE : View.VISIBLE);
            if (mediaPlayer != null) {
                final float volume = isAudioMuted ? 0f : 1f;
                mediaPlayer.setVolume(volume, volume);
            }
        }

        void dispose() {
            releasePlayer();
            // Taking the video view away destroys its surface, see onSurfaceTextureDestroyed.
            view.removeView(textureView);
        }

        private void releasePlayer() {
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            surface = new Surface(surfaceTexture);
            open();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            // The player draws at the video's own size and the view scales each frame to its
            // bounds, so a new view size needs nothing from the player.
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            releasePlayer();
            if (surface != null) {
                surface.release();
                surface = null;
            }
            // The view may release the texture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            // Each new frame is drawn by the view itself.
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            mp.start();
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Logger.e("Video stream %s failed: %d/%d", url, what, extra);
            if (mp == mediaPlayer) {
                releasePlayer();
            }
            // Handled here, so no completion follows.
            return true;
        }
    }
}
