/*
 * The background view of a page or popup: it draws the model's current state behind its children
 * and passes touches to the page controller. While powered it listens to the page model. On
 * power-up it plays the current state's sound, but only for a page that is not a popup and only
 * when a sound name is set.
 */
package com.weltero.tpcontrol.tp4.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.weltero.tpcontrol.tp4.controller.AbstractController;
import com.weltero.tpcontrol.tp4.controller.PageController;
import com.weltero.tpcontrol.tp4.model.controls.PageModel;
import com.weltero.tpcontrol.utils.Logger;

import org.jetbrains.annotations.NotNull;

public final class PageView extends BaseView {

    private final PageController pageController;
    private final PageModel pageModel;

    public PageView(Context context, PageController controller) {
        super(context, controller);
        pageController = controller;
        pageModel = controller.model;
    }

    @Override
    public boolean onTouchEvent(@NotNull MotionEvent event) {
        return AbstractController.processMotionEvent(pageController, pageModel, event);
    }

    @Override
    protected void dispatchDraw(@NotNull Canvas canvas) {
        stateRenderer.begin(pageModel)
                .renderState(pageModel, pageModel.getCurrentState())
                .end(canvas);
        // Children are drawn after the state, so they appear above it.
        super.dispatchDraw(canvas);
    }

    @Override public void onPowerUp() {
        pageModel.addListener(this);
        final String soundName = pageModel.getCurrentState().getSound();
        if (!TextUtils.isEmpty(soundName) && !pageModel.isPopup()) {
            Logger.v("Playing sound on page - " + pageModel.getName());
            pageController.tp4Player.mPlayer.beepUser(soundName, true);
        }
    }

    @Override
    public void onShutDown() {
        pageModel.removeListener(this);
    }
}
