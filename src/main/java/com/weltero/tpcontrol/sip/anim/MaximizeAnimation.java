/*
 * Animates a FrameLayout from its current size and offset until it fills its parent at translation
 * zero, the reverse movement of MinimizeAnimation. initialize records the start size, start
 * translation and target size; applyTransformation then writes interpolated width, height and
 * translation straight to the view on each frame.
 */
package com.weltero.tpcontrol.sip.anim;

import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

public class MaximizeAnimation extends Animation {
    private final FrameLayout animatableView;

    private int finalHeight;
    private int finalWidth;
    private int initHeight;
    private int initWidth;
    private float finalX;
    private float finalY;
    private float initX;
    private float initY;
    private ViewGroup.LayoutParams layoutParams;

    public MaximizeAnimation(FrameLayout view) {
        this.animatableView = view;
    }

    /**
     * Called by the framework before the first frame, with the view's and parent's sizes in
     * pixels; the layout params object is cached here and mutated on every frame.
     */
    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        initWidth = width;
        initHeight = height;

        initX = animatableView.getTranslationX();
        initY = animatableView.getTranslationY();

        finalWidth = parentWidth;
        finalHeight = parentHeight;
        finalX = 0;
        finalY = 0;
        layoutParams = animatableView.getLayoutParams();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear interpolation: going from width 200 to a parent width of 1000, interpolatedTime
        // 0.5 gives 200 + 800 * 0.5 = 600.
        int newLeft = Math.round((initWidth + (finalWidth - initWidth) * interpolatedTime));
        int newTop = Math.round((initHeight + (finalHeight - initHeight) * interpolatedTime));
        float newTranslationX = (initX + ((finalX - initX)*interpolatedTime));
        float newTranslationY = (initY + ((finalY - initY)*interpolatedTime));

        layoutParams.width = newLeft;
        layoutParams.height = newTop;
        // Changing the layout params alone does not resize the view until a new layout pass is
        // requested.
        animatableView.requestLayout();
        animatableView.setTranslationX(newTranslationX);
        animatableView.setTranslationY(newTranslationY);

    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }

    /**
     * The Transformation is left untouched, since the view itself is resized and moved instead.
     */
    @Override
    public boolean willChangeTransformationMatrix() {
        return false;
    }
}
