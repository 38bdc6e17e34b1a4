/*
 * Base of the views backed by a model: it takes the player's shared renderer and its bitmap and
 * video-fill managers through the controller, answers model change callbacks on the main thread,
 * and sizes itself to the model. powerUp and shutDown are guarded by isAlive. Power-up registers
 * the model for dynamic bitmaps and attaches a video surface for STREAM fill before onPowerUp
 * runs. Shutdown undoes both, releases the controller, then calls onShutDown.
 */
package com.weltero.tpcontrol.tp4.view;

import android.content.Context;
import android.os.Looper;
import android.widget.FrameLayout;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.controller.AbstractController;
import com.weltero.tpcontrol.tp4.manager.VideoFillManager;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.StateModel;
import com.weltero.tpcontrol.tp4.model.enums.VideoFill;
import com.weltero.tpcontrol.tp4.model.listeners.ModelListener;
import com.weltero.tpcontrol.tp4.render.StateRenderer;
import com.weltero.tpcontrol.tp4.resource.DynamicBitmapManager;

public abstract class BaseView extends FrameLayout implements ModelListener {
    public final Tp4Player tp4Player;
    public final StateRenderer stateRenderer;
    public final DynamicBitmapManager dynamicBitmapManager;
    public final AbstractController abstractController;
    public final BaseModel baseModel;
    private final VideoFillManager videoFillManager;
    private boolean isAlive;

    public BaseView(Context context, AbstractController controller) {
        super(context);
        this.abstractController = controller;
        this.baseModel = controller.getModel();
        this.tp4Player = controller.tp4Player;
        this.stateRenderer = tp4Player.stateRenderer;
        this.videoFillManager = tp4Player.videoFillManager;
        this.dynamicBitmapManager = tp4Player.dynamicBitmapManager;
    }

    /**
     * Each model callback throws IllegalArgumentException when it runs off the main looper's
     * thread, because it invalidates the view or requests a layout.
     */
    protected void assertIsInMainThread() {
        if (Thread.currentThread() != Looper.getMainLooper().getThread())
            throw new IllegalArgumentException("Wrong thread, operation must be executed in main thread");
    }

    protected abstract void onPowerUp();

    protected abstract void onShutDown();

    public void onStateChange(BaseModel baseModel) {
        assertIsInMainThread();

        invalidate();
        // A state change can change both the fill mode and the video source, so both are
        // refreshed.
        onVideoFillChange(true, true);
    }

    public void onViewChange() {
        assertIsInMainThread();

        invalidate();
    }

    public void onPositionChange() {
        assertIsInMainThread();

        requestLayout();
    }

    public void onSizeChange() {
        assertIsInMainThread();

        requestLayout();
    }

    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Super measures the FrameLayout's children first; the view's own size is then forced to
        // the model's width and height, whatever the parent's specs.
        setMeasuredDimension(baseModel.getWidth(), baseModel.getHeight());
    }

    public void onVideoFillChange(boolean modeChange, boolean sourceChange) {
        assertIsInMainThread();

        StateModel stateModel = baseModel.getCurrentState();
        // A mode change attaches the surface when the current state's fill is STREAM and detaches
        // it otherwise; a source change then asks the manager to switch the source for this view.
        if (modeChange) {
            if (stateModel.getVideoFill() == VideoFill.STREAM) {
                videoFillManager.attachSurfaceView(this);
            } else {
                videoFillManager.detachSurfaceView(this);
            }
        }
        if (sourceChange) {
            videoFillManager.changeVideoSource(this);
        }
    }

    public final void powerUp() {
        if (isAlive) {
            return;
        }

        isAlive = true;
        dynamicBitmapManager.register(baseModel);

        if (baseModel.getCurrentState().getVideoFill() == VideoFill.STREAM) {
            videoFillManager.attachSurfaceView(this);
        }

        onPowerUp();
    }

    public final void shutDown() {
        if (!isAlive) {
            return;
        }

        isAlive = false;
        dynamicBitmapManager.unregister(baseModel);

        // This mirrors the attach in powerUp, judged by the fill of the state that is current at
        // shutdown.
        if (baseModel.getCurrentState().getVideoFill() == VideoFill.STREAM) {
            videoFillManager.detachSurfaceView(this);
        }
        // The controller is released before the subclass's onShutDown runs.
        abstractController.onRelease();

        onShutDown();
    }
}
