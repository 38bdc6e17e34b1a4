/*
 * A page view that stacks four ViewLayers in this z-order: buttons, popups, buttons drawn above
 * popups, then system or modal popups. A separate modality layer is put directly beneath the
 * topmost modal popup. Popups are created on their first show, kept by name, and moved between
 * layers on each show. onPopupHide shuts them down and drops them. powerUp registers with the
 * popup manager, shows the popups the manager lists for this page, and powers them up. shutDown
 * unregisters and shuts every popup down.
 */
package com.weltero.tpcontrol.tp4.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.weltero.tpcontrol.tp4.controller.PageController;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.listeners.PopupListener;
import com.weltero.tpcontrol.utils.Logger;

import java.util.List;
import java.util.TreeMap;

/**
 * Container for buttons and popups. Represents the actual page.
 */
public final class Page extends AbstractPage implements PopupListener {

    /**
     * Keyed by popup name; the TreeMap makes powerUp and shutDown visit popups in name order.
     */
    protected final TreeMap<String, Popup> popups = new TreeMap<>();
    protected final ViewLayer buttonsLayer;
    protected final ViewLayer popupsLayer;
    protected final ViewLayer topButtonsLayer;
    protected final ViewLayer systemPopupsLayer;
    protected final ViewLayer modalityLayer;

    public Page(Context context, PageController controller) {
        super(context, controller);

        // Each layer gets the layer beneath it. The order of the addView calls below sets the
        // drawing order, with later layers on top.
        buttonsLayer = new ViewLayer(context, this.model, pageView);
        popupsLayer = new ViewLayer(context, this.model, buttonsLayer);
        topButtonsLayer = new ViewLayer(context, this.model, popupsLayer);
        systemPopupsLayer = new ViewLayer(context, this.model, topButtonsLayer);
        // Not added here; it sits inside systemPopupsLayer only while a modal popup needs it.
        modalityLayer = new ViewLayer(context, this.model);

        addView(buttonsLayer);
        addView(popupsLayer);
        addView(topButtonsLayer);
        addView(systemPopupsLayer);

        // When initComponents returns false, the two button layers are given hardware layers.
        if (!initComponents()) {
            buttonsLayer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            topButtonsLayer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
    }

    private void initPopups() {
        // Shows every popup the manager lists for this page's model, in the order returned.
        List<PageController> popups = tp4Player.popupManager.getPopupsOnPage(this.model);
        for (PageController controller : popups) {
            onPopupShow(controller);
        }
    }

    @Override
    public void onPopupShow(PageController sender) {
        final long time = System.currentTimeMillis();
        final String thread = Thread.currentThread().getName();
        final String popupName = sender.model.getName();

        Logger.v("onPopupShow %s %s %s", popupName, thread, time);

        // Popups with an empty name are ignored.
        if (!TextUtils.isEmpty(popupName)) {
            Popup popup;
            // A known popup is detached from whichever layer holds it so it can be re-added below;
            // a failure to remove it is logged, not thrown.
            if (popups.containsKey(popupName)) {
                popup = popups.get(popupName);
                final ViewGroup viewContainer = (ViewGroup) popup.getParent();
                if (null != viewContainer) {
                    try {
                        viewContainer.removeView(popup);
                    } catch (Exception e) {
                        Logger.w("onPopupShow %s %s %s", popupName, thread, time);
                        Logger.w(e);
                    }
                }
            } else {
                popup = new Popup(getContext(), sender, this);
                popups.put(popupName, popup);
            }

            // The modality layer is removed and re-added just before a modal popup, so it sits
            // directly beneath it. Example: children [A] plus modal M gives [A, modality, M].
            if (popup.isSystemOrModal()) {
                systemPopupsLayer.removeView(popup);
                if (popup.isModal()) {
                    systemPopupsLayer.removeView(modalityLayer);
                    systemPopupsLayer.addView(this.modalityLayer);
                }
                systemPopupsLayer.addView(popup);
                systemPopupsLayer.requestLayout();
            } else {
                // A popup that lost its system or modal status may still sit in the system layer.
                // If it was the last child, the modality layer goes too, and when its index was
                // above 1 the new last child is moved back above a re-added modality layer.
                // Example: [A, modality, P] becomes [A], then [modality, A].
                int index = systemPopupsLayer.indexOfChild(popup);
                if (index >= 0) {
                    if (index == systemPopupsLayer.getChildCount() - 1) {
                        systemPopupsLayer.removeView(popup);
                        systemPopupsLayer.removeView(modalityLayer);
                        if (index > 1) {
                            index = systemPopupsLayer.getChildCount() - 1;
                            if (index >= 0) {
                                final View modal = systemPopupsLayer.getChildAt(index);
                                if (null != modal) {
                                    systemPopupsLayer.removeView(modal);
                                    systemPopupsLayer.addView(modalityLayer);
                                    systemPopupsLayer.addView(modal);
                                }
                            }
                        }
                    } else {
                        systemPopupsLayer.removeView(popup);
                        systemPopupsLayer.requestLayout();
                    }
                }
                popupsLayer.addView(popup);
                popupsLayer.requestLayout();
            }
            // Popup.powerUp does nothing if the popup is already alive, so showing it again only
            // reorders it and makes it visible.
            popup.setVisibility(View.VISIBLE);
            popup.bringToFront();
            popup.powerUp();
        }
    }

    @Override
    public void onPopupHide(PageController sender) {
        final String popupName = sender.model.getName();
        Popup popup;

        Logger.v("onPopupHide %s %s %s", popupName, Thread.currentThread().getName(), System.currentTimeMillis());

        // Hiding shuts the popup down, detaches it and drops it from the map, so the next show
        // builds a new Popup; fixModality then repositions the modality layer.
        popup = popups.get(popupName);
        if (null != popup) {
            popup.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(popupName) && null != popup) {
            popup.shutDown();
            final ViewGroup viewContainer = (ViewGroup) popup.getParent();
            if (null != viewContainer) {
                viewContainer.removeView(popup);
            }
            popups.remove(popupName);
            fixModality();
        }
    }

    @Override
    protected void addControl(ButtonModel model, Button button) {
        if (model.isAbovePopup()) {
            topButtonsLayer.addView(button);
        } else {
            buttonsLayer.addView(button);
            if (button instanceof SubPageView) {
                buttonsLayer.addView(((SubPageView) button).getSubPageListView());
            }
        }
    }

    /**
     * Builds a new Page for the same controller and copies only the enabled state and layer type;
     * no popups are carried over.
     */
    public Page copy() {
        Page newPage = new Page(this.getContext(), this.controller);
        newPage.setEnabled(this.isEnabled());
        newPage.setLayerType(this.getLayerType(), null);
        return newPage;
    }

    /**
     * Removes the modality layer, then re-inserts it at the index of the highest visible modal
     * popup, which places it just beneath that popup. Example: [M1, P2] with only M1 modal becomes
     * [modality, M1, P2]. If there is no such popup, it stays out.
     */
    private void fixModality() {
        this.systemPopupsLayer.removeView(this.modalityLayer);
        final int count = this.systemPopupsLayer.getChildCount();
        for (int i = count - 1; i >= 0; i--) {
            View view = this.systemPopupsLayer.getChildAt(i);
            if (view instanceof Popup) {
                Popup popup = (Popup) view;
                if (popup.getVisibility() == View.VISIBLE && popup.isModal()) {
                    this.systemPopupsLayer.addView(this.modalityLayer, i);
                    break;
                }
            }
        }
    }

    @Override
    public void powerUp() {
        // The isAlive guard makes a repeated call do nothing. initPopups already powers up each
        // popup it shows, so the loop below only affects popups kept from earlier.
        if (!this.isAlive) {
            Logger.v("Power up page %s", this.model.getName());
            super.powerUp();
            tp4Player.popupManager.addPopupListener(this.model, this);
            initPopups();
            for (Popup popup : popups.values()) {
                popup.powerUp();
            }
            // Sends a "PAGE-" trace with the page name once the popups are up.
            tp4Player.pagingManager.sendPageTrace("PAGE-" + this.model.getName());
            tp4Player.sipStatusManager.updateSipSettings();
        }
    }

    @Override
    public void shutDown() {
        if (this.isAlive) {
            Logger.v("Shut down page %s", this.model.getName());
            super.shutDown();
            tp4Player.popupManager.removePopupListener(this.model, this);
            for (Popup popup : popups.values()) {
                popup.shutDown();
            }
        }
    }
}
