/*
 * A page view that starts with its PageView as the sole child, builds one view per child button
 * model in initComponents, and clips all drawing to clipRect, which covers the whole page until a
 * show method narrows it to one half. powerUp and shutDown pass to every control and then to the
 * PageView, and the isAlive flag makes repeated calls do nothing. Subclasses decide where each
 * control goes through addControl.
 */
package com.weltero.tpcontrol.tp4.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.controller.AbstractButtonController;
import com.weltero.tpcontrol.tp4.controller.PageController;
import com.weltero.tpcontrol.tp4.controller.TextInputController;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.controls.PageModel;
import com.weltero.tpcontrol.utils.Logger;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractPage extends ViewLayer {
    @NotNull
    protected final Tp4Player tp4Player;

    protected final PageView pageView;
    @NotNull
    protected final PageController controller;
    protected final ArrayList<BaseView> controls = new ArrayList<>();
    protected final Rect clipRect = new Rect();

    protected boolean isAlive;

    protected AbstractPage(Context context, @NotNull PageController controller) {
        super(context, controller.model);
        this.pageView = new PageView(context, controller);
        this.controller = controller;
        this.tp4Player = controller.tp4Player;

        // The clip starts at the model's full size, so nothing is hidden until a show method is
        // called.
        clipRect.set(0, 0, model.getWidth(), model.getHeight());

        // Whatever the parent constructor added is dropped, leaving the PageView as the page's
        // only child at this point.
        removeAllViews();
        addView(pageView);
    }

    public PageModel getModel() {
        return model;
    }

    @Override
    protected void dispatchDraw(@NotNull Canvas canvas) {
        // Clipping before super.dispatchDraw limits every child, including the PageView, to
        // clipRect; for example, after showTopHalf on an 800x600 page only rows 0 to 299 are
        // drawn.
        canvas.clipRect(clipRect);
        super.dispatchDraw(canvas);
    }

    public int getModelHeight() {
        return model.getHeight();
    }

    public int getModelWidth() {
        return model.getWidth();
    }

    protected abstract void addControl(@NotNull ButtonModel buttonModel, @NotNull Button button);

    /**
     * Creates a view for every child of the page model.
     *
     * @return whether a SubPageView was created
     */
    final protected boolean initComponents() {
        boolean hasSubPageView = false;
        Collection<ButtonModel> elements = model.getChildren();
        AbstractButtonController buttonController;
        for (ButtonModel buttonModel : elements) {
            buttonController = tp4Player.getButtonController(buttonModel);
            Button child;
            // The button type picks the view class; GENERAL, MULTISTATE_GENERAL and any unlisted
            // type get a plain Button, and an unlisted type also logs an error.
            switch (buttonModel.getButtonType()) {
                case MULTISTATE_BARGRAPH:
                    child = new MultistateBargraph(this, buttonController);
                    break;
                case BARGRAPH:
                    child = new Bargraph(this, buttonController);
                    break;
                case GENERAL:
                case MULTISTATE_GENERAL:
                    child = new Button(this, buttonController);
                    break;
                case TEXT_INPUT:
                    child = new TextInput(this, (TextInputController) buttonController);
                    break;
                case SUBPAGEVIEW:
                    // A SUBPAGEVIEW inside a page that is itself a subpage is logged and shown as
                    // a plain Button, so only a page that is not a subpage can report
                    // hasSubPageView.
                    if (model.isSubPage()) {
                        Logger.i("SubPageView(%s) in SubPageView(%s)", buttonController.getButtonModel().getName(), model.getName());
                        child = new Button(this, buttonController);
                    } else {
                        hasSubPageView = true;
                        child = new SubPageView(this, buttonController);
                    }
                    break;
                case JOYSTICK:
                    child = new Joystick(this, buttonController);
                    break;
                default:
                    child = new Button(this, buttonController);
                    Logger.e("Element " + buttonModel + " is not supported yet.");
                    break;
            }
            // The subclass receives the child before it is recorded in controls and before its
            // init runs.
            addControl(buttonModel, child);
            controls.add(child);
            child.init();
        }
        return hasSubPageView;
    }

    public void powerUp() {
        if (isAlive) {
            return;
        }
        isAlive = true;
        // Controls are powered up before the PageView, and shutDown keeps the same order.
        for (int i = 0; i < controls.size(); ++i) {
            BaseView control = controls.get(i);
            control.powerUp();
        }
        pageView.powerUp();
    }

    public void showAll() {
        clipRect.set(0, 0, model.getWidth(), model.getHeight());
        invalidate();
    }

    public void showBottomHalf() {
        // Integer division rounds down, so on a page 601 high the bottom half starts at row 300.
        clipRect.set(0, model.getHeight() / 2, model.getWidth(), model.getHeight());
        invalidate();
    }

    public void showLeftHalf() {
        clipRect.set(0, 0, model.getWidth() / 2, model.getHeight());
        invalidate();
    }

    public void showRightHalf() {
        clipRect.set(model.getWidth() / 2, 0, model.getWidth(), model.getHeight());
        invalidate();
    }

    public void showTopHalf() {
        clipRect.set(0, 0, model.getWidth(), model.getHeight() / 2);
        invalidate();
    }

    public void shutDown() {
        if (!isAlive) {
            return;
        }
        for (int i = 0; i < controls.size(); ++i) {
            BaseView control = controls.get(i);
            control.shutDown();
        }
        pageView.shutDown();
        // isAlive is cleared only after every control and the PageView have shut down.
        isAlive = false;
    }
}
