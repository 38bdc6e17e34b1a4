package com.weltero.tpcontrol.tp4.controller;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.PageModel;

public class PageController extends AbstractController {

    public PageController(final PageModel model, final Tp4Player tp4Player) {
        super(model, tp4Player);
        this.model = model;
    }

    /**
     * Returns whether or not a touch at the given point is accepted by this
     * controller.
     */
    @Override
    public boolean isTouchable(final float x, final float y) {
        // A page accepts touches anywhere. PopupController narrows this to its clip rectangle.
        return true;
    }

    /**
     * Pages ignore movement. Only popups react to it, by dragging.
     */
    @Override
    public void onMove(final float x, final float y) {
    }

    @Override
    public String toString() {
        return this.model.getName();
    }

    /**
     * Checks the entered password against the page protection.
     *
     * @param enteredPassword The actually entered password
     *
     * @return true if procesing should be skipped
     */
    public boolean checkPasswordProtection(final String enteredPassword) {
        // Delegates to the popup manager, which keeps the protection state for this page.
        return tp4Player.popupManager.checkPasswordProtection(enteredPassword, this);
    }

    /**
     * Whether or not there is pending password protection for this page.
     *
     * @return true if we should bypass
     */
    public boolean isPasswordProtection() {
        return tp4Player.popupManager.isPasswordProtection(this);
    }

    public final PageModel model;
}
