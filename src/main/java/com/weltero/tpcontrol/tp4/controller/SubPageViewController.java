/*
 * Backs a button that hosts subpage views. The constructor initializes the model's subpages with
 * the player. Each show, hide and padding event is then relayed to every registered listener in
 * registration order, and release stops touch recognition before the base handling.
 */
package com.weltero.tpcontrol.tp4.controller;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.listeners.SubPageViewListener;
import com.weltero.tpcontrol.tp4.view.SubPageView;

import java.util.ArrayList;

/**
 * Controller for buttons which serve as a base for subpageviews
 */
public class SubPageViewController extends AbstractButtonController
                                   implements SubPageViewListener {

    public SubPageViewController(final ButtonModel buttonModel, final Tp4Player tp4Player) {
        super(buttonModel, tp4Player);
        buttonModel.initSupages(tp4Player);
    }

    @Override
    public void onRelease(final float x, final float y) {
        // Cancel the touch recognition manually
        tp4Player.touchProcessor.stopRecognition();
        super.onRelease(x, y);
    }

    public void onSubPageHide(final String name, final int position, final int time) {
        // Events go out in the order listeners were added.
        for (final SubPageViewListener listener : listeners) {
            listener.onSubPageHide(name, position, time);
        }
    }

    public void onSubPageShow(final String name, final int position, final int time) {
        for (final SubPageViewListener listener : listeners) {
            listener.onSubPageShow(name, position, time);
        }
    }

    public void onSubPagePadding() {
        for (final SubPageViewListener listener : listeners) {
            listener.onSubPagePadding();
        }
    }

    /**
     * Only SubPageView instances can be registered, though they are stored and called as
     * SubPageViewListener.
     */
    public void addSubPageViewListener(final SubPageView listener) {
        listeners.add(listener);
    }

    public void delSubPageViewListener(final SubPageView listener) {
        listeners.remove(listener);
    }

    /**
     * Duplicates are allowed, so a view added twice is notified twice; remove drops only the first
     * matching entry.
     */
    private final ArrayList<SubPageViewListener> listeners =
            new ArrayList<SubPageViewListener>();

}
