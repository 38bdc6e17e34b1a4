/*
 * Places a button that owns a list of subpages and keeps the list in step with the button model.
 * The list view is built in the constructor and handed out through getSubPageListView. Position
 * and visibility changes move or hide the button and the list together. Subpage show, hide and
 * padding events are passed straight on to the list.
 */
package com.weltero.tpcontrol.tp4.view;

import android.view.View;

import com.weltero.tpcontrol.tp4.controller.AbstractButtonController;
import com.weltero.tpcontrol.tp4.model.info.Border;
import com.weltero.tpcontrol.tp4.model.listeners.SubPageViewListener;
import com.weltero.tpcontrol.utils.Logger;

public class SubPageView extends Button implements SubPageViewListener {
    private SubPageListView listView = null;

    public SubPageView(AbstractPage parentPage, AbstractButtonController buttonController) {
        super(parentPage, buttonController);
        this.listView = new SubPageListView(this.getContext(), buttonController);
        // The list needs the parent page's player to look up subpages, so it is set up here.
        this.listView.init(parentPage.tp4Player);
    }

    public View getSubPageListView() {
        return this.listView;
    }

    public void onPositionChange() {
        this.setX(this.buttonModel.getX());
        this.setY(this.buttonModel.getY());
        // The list is shifted by the fill insets of state 0's border so that it sits inside the
        // border. For example, a model at (100, 50) with fillLeft 4 and fillTop 6 puts the list at
        // (104, 56). With no border both offsets stay 0.
        Border border = this.buttonModel.getState(0).getBorder();
        int dx = 0;
        int dy = 0;
        if (border != null) {
            dx = border.fillLeft;
            dy = border.fillTop;
        }

        this.listView.setX(this.buttonModel.getX() + dx);
        this.listView.setY(this.buttonModel.getY() + dy);
    }

    public void onVisibilityStateChange() {
        // The button and its list are always hidden or shown together.
        this.setVisibility(this.buttonModel.isHidden() ? View.GONE : View.VISIBLE);
        this.listView.setVisibility(this.buttonModel.isHidden() ? View.GONE : View.VISIBLE);
    }

    /**
     * Only the button is laid out again here; the list view's size is not touched.
     */
    public void onSizeChange() {
        this.requestLayout();
        this.invalidate();
    }

    public void onSubPageHide(String pageName, int pos, int time) {
        Logger.i("onSubPageHide %s/%s/%s", new Object[]{pageName, pos, time});
        this.listView.hidePage(pageName, pos, time);
    }

    public void onSubPageShow(String pageName, int pos, int time) {
        Logger.i("onSubPageShow %s/%s/%s", new Object[]{pageName, pos, time});
        this.listView.showPage(pageName, pos, time);
    }

    public void onSubPagePadding() {
        Logger.i("onSubPagePadding", new Object[0]);
        this.listView.paddingChanged();
    }

    protected void cancelReorder() {
        this.listView.cancelReordering();
    }
}
