package com.weltero.tpcontrol.tp4.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.weltero.tpcontrol.tp4.model.controls.PageModel;

/**
 * One layer of a page: a frame the size of the page model whose children place themselves with
 * setX/setY. A layer stacked on another one lets the touches its children don't take fall through
 * to the layers below. A layer with nothing below it (the modality layer under a modal popup)
 * takes every touch that reaches it, so nothing under the modal popup can be pressed.
 */
public class ViewLayer extends FrameLayout {
    protected final PageModel model;
    private final View below;

    public ViewLayer(Context context, PageModel model) {
        this(context, model, null);
    }

    public ViewLayer(Context context, PageModel model, View below) {
        super(context);
        this.model = model;
        this.below = below;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(model.getWidth(), model.getHeight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return below == null;
    }
}
