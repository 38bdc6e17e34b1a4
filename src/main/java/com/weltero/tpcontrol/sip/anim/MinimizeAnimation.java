/*
 * Animates a FrameLayout from its current size and offset down to a 200 by 150 dp window placed at
 * the last saved position from Preferences, or at the top right of the parent when no position is
 * saved. initialize computes those targets once; applyTransformation interpolates size and
 * translation linearly and applies them to the view on each frame.
 */
package com.weltero.tpcontrol.sip.anim;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.prefs.Preferences;

public class MinimizeAnimation extends Animation {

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

    public MinimizeAnimation(FrameLayout view) {
        this.animatableView = view;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        initWidth = width;
        initHeight = height;

        initX = animatableView.getTranslationX();
        initY = animatableView.getTranslationY();

        Resources r = Application.getContext().getResources();
        DisplayMetrics dm = r.getDisplayMetrics();
        // Dp values are converted to pixels with the screen density, so at a density of 2 the
        // target is 400 by 300 pixels.
        finalWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, dm));
        finalHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, dm));

        Preferences preferences = Application.getPreferences();
        int x = preferences.getLastSipX();
        int y = preferences.getLastSipY();

        // A value of -1 means no saved position: x then puts the window flush with the parent's
        // right edge, for example 1080 minus 400 gives 680, and y defaults to 0.
        finalX = x == -1 ?  parentWidth - finalWidth: x;
        finalY = y == -1 ? 0: y;

        // Cached so applyTransformation can change width and height in place on each frame.
        layoutParams = animatableView.getLayoutParams();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        int newLeft = Math.round((initWidth + (finalWidth - initWidth) * interpolatedTime));
        int newTop = Math.round((initHeight + (finalHeight - initHeight) * interpolatedTime));
        float newTranslationX = (initX + ((finalX - initX)*interpolatedTime));
        float newTranslationY = (initY + ((finalY - initY)*interpolatedTime));

        layoutParams.width = newLeft;
        layoutParams.height = newTop;
        // Needed for the new width and height to take effect.
        animatableView.requestLayout();
        animatableView.setTranslationX(newTranslationX);
        animatableView.setTranslationY(newTranslationY);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }

    @Override
    public boolean willChangeTransformationMatrix() {
        return false;
    }
}
