/*
 * Renders one page or popup as an absolute layout. The constructor registers a PageListener for
 * the page's address and channel map entries and adds one child view for each button that is not
 * hidden, at the button's stored position. Drawing paints the page's current State into a bitmap
 * once, in the order given by its draw-order string, and reuses that bitmap until postInvalidate
 * clears the painted flag. Popups also get an auto-hide timer that keeps rescheduling itself while
 * touches arrive, can be dragged, and slide or fade in and out inside a clipping wrapper layout
 * remembered in fakeView. activate and deactivate pass through to child elements and register text
 * inputs with TextInputManager, and port 0 keyboard events are routed to the active text input.
 */
package com.weltero.tpcontrol.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.activity.PageManager;
import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.event.EventDispatcher;
import com.weltero.tpcontrol.event.EventListener;
import com.weltero.tpcontrol.event.Port0Manager;
import com.weltero.tpcontrol.file.ResourceManager;
import com.weltero.tpcontrol.net.DynamicImagesManager;
import com.weltero.tpcontrol.textinput.TextInputManager;
import com.weltero.tpcontrol.view.texteffect.AbstractTextEffect;
import com.weltero.tpcontrol.xml.map.MapElement;
import com.weltero.tpcontrol.xml.page.Button;
import com.weltero.tpcontrol.xml.page.ButtonType;
import com.weltero.tpcontrol.xml.page.Page;
import com.weltero.tpcontrol.xml.page.State;
import com.weltero.tpcontrol.xml.page.XMLElement;
import com.weltero.tpcontrol.xml.prj.Resource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.TimerTask;

/**
 * Also listens to its own show and hide animations, so runAnimation can finish a hide in
 * onAnimationEnd.
 */
public class PageLayout extends AbsoluteLayout implements AbstractElement, Animation.AnimationListener {

    private static final String TAG = PageLayout.class.getSimpleName();
    /**
     * Static, so one reference is shared by every PageLayout, and isBlockingPage on any instance
     * reports whether a blocking overlay is currently recorded.
     */
    private static View blockingView = null;

    /**
     * Current popup hide task. Scheduling always uses a fresh clone, because a java.util.TimerTask
     * that has been scheduled or cancelled cannot be scheduled again.
     */
    private PopupTimerTask hideTimerTask;
    private Page page;

    /**
     * Time of the last touch in milliseconds, read by PopupTimerTask.run to measure how long the
     * popup has been idle.
     */
    private long lastTouchEvent;
    private NonConnectionView nonConnectionView;
    /**
     * The PageLayout that held this view before it was wrapped in fakeView. runAnimation uses it
     * as the parent while getParent() returns the wrapper.
     */
    private PageLayout parentView;
    /**
     * Clipping wrapper built by createFakeView. While non-null it is reused rather than rebuilt,
     * and setShowAnimation overwrites it on every animation run.
     */
    private AbsoluteLayout fakeView;
    /**
     * Direction of the last animation run. onAnimationEnd hides and detaches this view only when
     * it is false.
     */
    private boolean showAnimation;

    /**
     * True only while onTouchEventFromDragableButton is dispatching, which makes isDragable return
     * true whatever the channel says.
     */
    private boolean fromDragableButton = false;

    /**
     * Read once at construction. Both values are subtracted from raw screen coordinates while a
     * popup is dragged.
     */
    private int dWidth = AppContext.getInstance().getdWidth();
    private int dHeight = AppContext.getInstance().getdHeight();

    /**
     * Finger offset inside this view recorded on ACTION_DOWN. The values are null when no drag is
     * in progress, so an ACTION_MOVE without a preceding down is ignored.
     */
    private Float x;
    private Float y;

    public PageLayout(Context context, Page page) {
        super(context);

        this.page = page;
        super.setBackgroundColor(Color.TRANSPARENT);

        EventListener listener = new PageListener(this);

        // Address and channel registrations share one listener instance. Each looks up the map
        // entry keyed by this page, and each runs only when both its code and its port are set.
        if (page.getAddressCode() != null && page.getAddressPort() != null) {
            MapElement.EKey eKey = new MapElement.EKey(page);
            MapElement me = AppContext.getInstance().getTp4Data().getMap().getAddressMap().get(eKey);
            EventDispatcher.getInstance().setListener(me, listener);
        }
        if (page.getChannelCode() != null && page.getChannelPort() != null) {
            MapElement.EKey eKey = new MapElement.EKey(page);
            MapElement me = AppContext.getInstance().getTp4Data().getMap().getChannelMap().get(eKey);
            EventDispatcher.getInstance().setListener(me, listener);
        }

        View child;
        if (page.getButtons() != null) {
            for (Button b : page.getButtons()) {
                // Hidden buttons get no view at all, so this layout cannot show them later.
                if (b.isHidden()) continue;
                switch (b.getType()) {
                    case GENERAL: {
                        child = new GeneralButton(context, b);
                        break;
                    }
                    case MULTISTATE_GENERAL: {
                        child = new MultiStateGeneralButton(context, b);
                        break;
                    }
                    case BARGRAPH: {
                        child = new Bargraph(context, b);
                        break;
                    }
                    case MULTISTATE_BARGRAPH: {
                        child = new MultiStateBargraph(context, b);
                        break;
                    }
                    case JOYSTICK: {
                        child = new Joystick(context, b);
                        break;
                    }
                    case TEXT_INPUT: {
                        child = new TextInput(context, b);
                        break;
                    }
                    // Unsupported button types still get a GeneralButton, so the slot is drawn,
                    // and an error is logged.
                    default: {
                        child = new GeneralButton(context, b);
                        Log.e(TAG, "Element " + b + " is not supported yet.");
                        break;
                    }
                }
                // Goes through the overload below, so every button view is two pixels wider and
                // taller than its model.
                this.addView(child, b.getX(), b.getY(), b.getWidth(), b.getHeight());
            }
        }
    }

    /**
     * Add view of element
     */
    public void addView(View child, int x, int y, int w, int h) {
        // Each child gets two extra pixels in width and height
        LayoutParams params = new LayoutParams(w + 2, h + 2, x, y);
        super.addView(child, params);
    }

    public void moveView(View view, int x, int y) {
        // Keeps the view's current laid-out size, which already includes the extra two pixels, and
        // changes only its position. Before the first layout both sizes are 0.
        LayoutParams params = new LayoutParams(view.getWidth(), view.getHeight(), x, y);
        updateViewLayout(view, params);
    }

    /**
     * The flag stays set only for this one dispatch, so a drag started from a draggable button
     * moves the popup even when the page channel is not the popup-drag code.
     */
    public boolean onTouchEventFromDragableButton(TouchEvent event) {
        fromDragableButton = true;
        boolean b = onTouchEvent(event);
        fromDragableButton = false;
        return b;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Final so that every raw motion event goes through the TouchEventManager singleton
        // together with this layout.
        return TouchEventManager.getInstance().onTouchEvent(event, this);
    }

    @Override
    public boolean onTouchEvent(TouchEvent event) {
        // Any touch on a popup refreshes lastTouchEvent, so PopupTimerTask.run postpones the
        // auto-hide.
        if (isPopup()) {
            setLastTouchEvent(System.currentTimeMillis());
        }

        // Only ACTION_DOWN beeps: once for a draggable page and twice otherwise.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (isDragable()) {
                AppContext.getInstance().getPlayer().beepSingle(false);
            } else {
                AppContext.getInstance().getPlayer().beepDouble(false);
            }
        }

        if (isDragable()) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Stores where inside the view the finger landed, so the view's top-left corner
                // keeps that distance from the finger while it moves.
                x = event.getX();
                y = event.getY();
            } else if (event.getAction() == MotionEvent.ACTION_MOVE && x != null && y != null) {
                // Raw screen position less the dWidth/dHeight offsets. Subtracting the down offset
                // gives the new top-left, for example raw X 300, dWidth 0 and down X 40 give newX
                // 260.
                float x = event.getRawX() - dWidth;
                float y = event.getRawY() - dHeight;
                ViewParent parent = getParent();
                if (parent instanceof PageLayout) {
                    PageLayout pl = (PageLayout) parent;
                    // The parent page keeps each popup's position as a list of [x, y]. The popup
                    // moves only when its parent is a PageLayout whose page knows this popup, and
                    // then the list is updated in place and stored again.
                    List<Integer> coordinate = pl.getPage().getPopup(getPageName());
                    if (coordinate != null) {
                        int newX = (int) (x - this.x);
                        int newY = (int) (y - this.y);
                        coordinate.set(0, newX);
                        coordinate.set(1, newY);
                        pl.getPage().addPopup(getPageName(), coordinate);
                        // The page model's own x and y are updated too, because runAnimation
                        // computes slide geometry from page.getX() and page.getY().
                        getPage().setX(newX);
                        getPage().setY(newY);
                        pl.moveView(this, newX, newY);
                    }
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                x = null;
                y = null;
            }
        }
        // Every event is consumed, whether or not the page is draggable.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Raised and made visible on every draw, so the connection overlay stays above the page
        // content.
        if (nonConnectionView != null) {
            bringChildToFront(nonConnectionView);
            nonConnectionView.setVisibility(View.VISIBLE);
        }

        State state = getCurrentState();
        // Uses the drawing cache when one exists and otherwise the state's own bitmap, which the
        // layers below paint into.
        Bitmap bitmap = getDrawingCache();
        if (bitmap == null) {
            bitmap = state.getStateBitmap(page);
        }
        try {
            Canvas bitmapCanvas = new Canvas(bitmap);
            // Layers are painted only once for each painted flag. postInvalidate clears the flag,
            // while a plain invalidate redraws the bitmap as it already is.
            if (!state.isPainted()) {
                // The draw order is read two characters at a time, and each pair picks a layer: 01
                // fill, 02 bitmap, 03 icon, 04 text, 05 border. Unknown pairs are skipped, so
                // "0102040305" paints fill, bitmap, text, icon, then border.
                for (int i = 0; i < state.getDrawOrder().length(); i += 2) {
                    String index = state.getDrawOrder().substring(i, i + 2);
                    if ("01".equals(index))
                        onDrawFill(bitmapCanvas);
                    else if ("02".equals(index))
                        onDrawBitmap(bitmapCanvas);
                    else if ("03".equals(index))
                        onDrawIcon(bitmapCanvas);
                    else if ("04".equals(index))
                        onDrawText(bitmapCanvas);
                    else if ("05".equals(index))
                        onDrawBorder(bitmap);
                }
                state.setPainted(true);
            }
            Paint paint = new Paint();
            // Overall opacity is applied only when the bitmap is copied to the screen, not baked
            // into the bitmap.
            paint.setAlpha(getOverallOpacity());
            canvas.drawBitmap(bitmap, 0.0f, 0.0f, paint);
        } catch (Exception e) {
            // Any exception while painting or copying skips this frame's bitmap and leaves only an
            // info log.
            Log.i(TAG, "Unable to create bitmap for " + page.getName() + ".................");
        }
    }

    public void onDrawBitmap(Canvas canvas) {
        Bitmap bitmap = null;

        State state = getCurrentState();
        // A null or empty bitmap name draws nothing.
        if (state.getBitmapName() != null && state.getBitmapName().length() > 0) {
            // Static images load from the project directory through ResourceManager. An I/O
            // failure prints the stack trace and leaves bitmap null, so nothing is drawn.
            if (!state.isDynamic()) {
                try {
                    File file = new File(AppContext.getInstance().getProjectDir(), state.getBitmapName());
                    bitmap = ResourceManager.getInstance().getBitmap(file);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // Dynamic images are registered with DynamicImagesManager only when it has no task
                // for the resource yet, and this layout is added to the resource's elements. The
                // bitmap is then read by name and may be null, which draws nothing.
                Resource res = ResourceManager.getInstance().getResource(getCurrentState().getBitmapName());
                if (res != null) {
                    if (DynamicImagesManager.getInstance().getTaskResource(res) == null) {
                        DynamicImagesManager.getInstance().addResource(res);
                    }
                    res.addResourceElement(this);
                }
                bitmap = ResourceManager.getInstance().getResourceByName(state.getBitmapName());

            }
        }
        if (bitmap != null) {
            // Scale-to-fit applies to dynamic images only. The smaller of the two ratios is used
            // so the aspect ratio is kept: a 200x100 canvas and a 400x400 image give ratios 0.5
            // and 0.25, so the image is scaled to 100x100.
            if (state.isScaleToFit() && state.isDynamic()) {
                int cW = canvas.getWidth();
                int cH = canvas.getHeight();
                float bW = bitmap.getWidth();
                float bH = bitmap.getHeight();
                // cW is an int divided by a float, so the ratio is not truncated.
                float dW = cW / bW;
                float dH = cH / bH;
                Matrix matrix = new Matrix();
                if (dW < dH) {
                    matrix.setScale(dW, dW);
                } else {
                    matrix.setScale(dH, dH);
                }
                bitmap = ResourceManager.getInstance().createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            drawBitmap(canvas, bitmap, state.getBitmapJustification(), state.getBitmapX(), state.getBitmapY());
        }
    }

    public void onDrawIcon(Canvas canvas) {
        Bitmap bitmap;
        State state = getCurrentState();
        // The icon slot indexes the project's icon file table. A missing slot or entry draws no
        // icon.
        if (state.getIconSlot() != null) {
            String iconFile = AppContext.getInstance().getTp4Data().getIconFiles().get(state.getIconSlot());
            if (iconFile != null) {
                try {
                    File file = new File(AppContext.getInstance().getProjectDir(), iconFile);
                    bitmap = ResourceManager.getInstance().getBitmap(file);
                    drawBitmap(canvas, bitmap, state.getIconJustification(), state.getIconX(), state.getIconY());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void onDrawFill(Canvas canvas) {
        // Covers the whole bitmap, so an opaque fill hides any layer placed before it in the draw
        // order.
        canvas.drawColor(getCurrentState().getFillColor());
    }

    public void onDrawText(Canvas canvas) {
        State state = getCurrentState();
        if (state.getText() != null) {
            AbstractTextEffect.drawText(canvas, state);
        }
    }

    /**
     * Draw bitmap
     */
    protected void drawBitmap(Canvas canvas, Bitmap bitmap, State.Justification justification, Integer x, Integer y) {
        // Missing offsets count as 0, so a justification without X/Y data is placed with no shift.
        x = (x == null) ? 0 : x;
        y = (y == null) ? 0 : y;
        AbstractElementHelper.drawBitmap(canvas, bitmap, justification, x, y);
    }

    public int getOverallOpacity() {
        return page.getState().getOverallOpacity();
    }

    public String getPageName() {
        return page.getName();
    }

    public Page getPage() {
        return page;
    }

    public boolean isPopup() {
        return page.isSubPage();
    }

    /**
     * Works on the bitmap rather than a canvas, and the border handler draws straight into the
     * same bitmap the other layers use.
     */
    public void onDrawBorder(Bitmap bitmap) {
        State state = getCurrentState();
        if (state.getBorder() != null) {
            state.getBorder().getHandler().handle(getContext(), bitmap, state, state.getBorderColor());
        }
    }
    /**
     * Builds the task only once. Later calls only re-enable it and keep the PageManager and names
     * from the first call.
     */
    public void createHideTask(PageManager pm, String pageName, String popupName) {
        if (hideTimerTask == null) {
            hideTimerTask = new PopupTimerTask(pm, pageName, popupName);
        }
        hideTimerTask.setEnable(true);
    }

    /**
     * Resets the idle clock first. Nothing is scheduled when the page has no timeout or
     * createHideTask has not run.
     */
    public void startHideTask() {
        lastTouchEvent = System.currentTimeMillis();
        if (page.getTimeout() != null && hideTimerTask != null) {
            try {
                // Cancellation errors are ignored, because the old task may already have finished.
                hideTimerTask.cancel();
            } catch (Exception e) {
            }
            hideTimerTask = hideTimerTask.clone();
            // Page times are multiplied by 100 to get milliseconds, and the first check waits out
            // the show time as well. For example, timeout 50 and show time 5 give a 5000 ms idle
            // limit and a first run after 5500 ms.
            hideTimerTask.setTimeout(page.getTimeout() * 100);
            hideTimerTask.setEnable(true);

            AppContext.getInstance().getTimer().schedule(hideTimerTask, (page.getTimeout() + page.getShowTime()) * 100);
        }
    }

    public void setLastTouchEvent(long time) {
        lastTouchEvent = time;
    }

    public void stopHideTask() {
        if (page.getTimeout() != null && hideTimerTask != null) {
            // Cancels whichever task hideTimerTask currently holds, which is the latest clone when
            // run has rescheduled itself.
            hideTimerTask.cancel();
        }
    }

    public void handleKeyboardEvent(Event event) {
        // Null events and address codes not listed below are ignored. Most keys act only when a
        // text input is active.
        if (event != null) {
            switch (event.getAddressCode()) {
                case Port0Manager.kTextEntry:
                    if (TextInputManager.getInstance().getActiveTextInput() != null) {
                        // The entered text comes from the event's "text" parameter, cast to
                        // String.
                        String text = (String) event.getParams().get("text");
                        TextInputManager.getInstance().getActiveTextInput().insertText(text);
                    }
                    break;
                case Port0Manager.kSpace:
                    if (TextInputManager.getInstance().getActiveTextInput() != null) {
                        TextInputManager.getInstance().getActiveTextInput().insertText(" ");
                    }
                    break;
                case Port0Manager.kEnter:
                case Port0Manager.kUpArrow:
                case Port0Manager.kDownArrow:
                case Port0Manager.kLeftArrow:
                case Port0Manager.kRightArrow:
                case Port0Manager.kBackSpace:
                case Port0Manager.kDelete:
                case Port0Manager.kHome:
                case Port0Manager.kEnd:
                case Port0Manager.kEscape:
                case Port0Manager.kInsert:
                    if (TextInputManager.getInstance().getActiveTextInput() != null) {
                        // Navigation and editing keys are passed on as their raw port 0 code for
                        // the active input to interpret.
                        TextInputManager.getInstance().getActiveTextInput().controlAction(event.getAddressCode());
                    }
                    break;
                case Port0Manager.kClear:
                    if (TextInputManager.getInstance().getActiveTextInput() != null) {
                        TextInputManager.getInstance().getActiveTextInput().clear();
                    }
                    break;
                case Port0Manager.kAbort:
                    // Abort, exit, next and previous act through the manager even when no input is
                    // active.
                    TextInputManager.getInstance().abortAllTextInputs();
                    break;
                case Port0Manager.kExit:
                    TextInputManager.getInstance().exitAllTextInputs();
                    break;
                case Port0Manager.kNext:
                    TextInputManager.getInstance().nextTextInput();
                    break;
                case Port0Manager.kPrevious:
                    TextInputManager.getInstance().prevTextInput();
                    break;
                case Port0Manager.kTab:
                    if (TextInputManager.getInstance().getActiveTextInput() != null) {
                        TextInputManager.getInstance().getActiveTextInput().insertText("\t");
                    }
                    break;

            }
        }
    }

    @Override
    public void activate() {
        // Shows or removes the connection overlay first, depending on NonConnectionView.showView
        // and whether this is a popup.
        this.showConnectionView();

        if (getCurrentState().isDynamic()) {
            Resource res = ResourceManager.getInstance().getResource(getCurrentState().getBitmapName());
            DynamicImagesManager.getInstance().addResource(res);
        }

        // Every TextInput child is registered as visible, and the first one in child order becomes
        // the active input.
        boolean isFirstTextInput = true;
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v instanceof AbstractElement) {
                ((AbstractElement) v).activate();
            }
            if (v instanceof TextInput) {
                TextInputManager.getInstance().registerVisibleTextInput((TextInput) v);
                if (isFirstTextInput) {
                    TextInputManager.getInstance().setActiveTextInput((TextInput) v);

                    isFirstTextInput = false;
                }
            }
        }
        String sound = getCurrentState().getSound();
        // The page sound plays only for full pages, never for popups.
        if (sound != null && !isPopup()) {
            Log.i(TAG, "Play sound on page - " + getPage().getName());
            AppContext.getInstance().getPlayer().beepUser(sound, true);
        }
    }

    @Override
    public void deactivate() {
        this.showConnectionView();

        if (getCurrentState().isDynamic()) {
            Resource res = ResourceManager.getInstance().getResource(getCurrentState().getBitmapName());
            DynamicImagesManager.getInstance().deleteResource(res);
        }
        // Disabling makes a pending run() do nothing, because both of its branches need enable to
        // be true. The task itself is not cancelled here.
        if (hideTimerTask != null && hideTimerTask.enable) {
            hideTimerTask.setEnable(false);
        }
        boolean isFirstTextInput = true;
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v instanceof AbstractElement) {
                ((AbstractElement) v).deactivate();
            }
            if (isFirstTextInput && v instanceof TextInput) {
                isFirstTextInput = false;
                TextInputManager.getInstance().unregisterVisibleTextInput((TextInput) v);
            }
        }
    }

    @Override
    public XMLElement getXMLModel() {
        return page;
    }

    @Override
    public State getCurrentState() {
        return page.getState();
    }

    /**
     * Inner class, so it reads the outer lastTouchEvent and replaces the outer hideTimerTask when
     * it reschedules. The copy constructor copies only the PageManager and names, so each clone
     * needs setTimeout and setEnable afterwards.
     */
    private class PopupTimerTask extends TimerTask {
        private final PageManager pm;
        private final String pageName;
        private final String popupName;

        private long timeout;
        private boolean enable = true;

        private PopupTimerTask(PageManager pm, String pageName, String popupName) {
            this.pm = pm;
            this.pageName = pageName;
            this.popupName = popupName;
        }

        private PopupTimerTask(PopupTimerTask task) {
            this.pm = task.pm;
            this.pageName = task.pageName;
            this.popupName = task.popupName;
        }

        @Override
        public void run() {
            // Compares idle time with the timeout. For example, with a 5000 ms timeout and the
            // last touch 2000 ms ago, a clone is scheduled for the remaining 3000 ms.
            long currentTime = System.currentTimeMillis();
            long timeout = currentTime - lastTouchEvent;
            if (enable && timeout <= this.timeout) {
                PopupTimerTask task = clone();
                task.setTimeout(this.timeout);
                task.setEnable(true);
                // The clone becomes the outer hideTimerTask, so stopHideTask and deactivate reach
                // the task that is actually pending.
                hideTimerTask = task;
                AppContext.getInstance().getTimer().schedule(task, this.timeout - timeout);
            } else if (enable) {
                // Once the popup has been idle past the timeout, it is hidden through the
                // PageManager, and only while it is still visible.
                if (getVisibility() == VISIBLE) {
                    pm.hidePopup(pageName, popupName, true);
                }
            }
        }

        public void setEnable(boolean enable) {
            this.enable = enable;
        }

        public void setTimeout(long timeout) {
            this.timeout = timeout;
        }

        @Override
        public PopupTimerTask clone() {
            // Builds a new task through the copy constructor rather than Object.clone, so the
            // result starts enabled with a timeout of 0.
            return new PopupTimerTask(this);
        }
    }


    @Override
    public void onAnimationStart(Animation animation) {
        // Forwards to View's own no-argument animation hook.
        super.onAnimationStart();
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        super.onAnimationEnd();
        Log.i(TAG, "onAnimationEnd: " + animation + " <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
        // After a hide animation the view turns invisible and leaves its wrapper. fakeView itself
        // is left set until removeFakeView or the next setShowAnimation.
        if (!showAnimation) {
            setVisibility(View.INVISIBLE);
            if (fakeView != null) {
                fakeView.removeView(this);
            }
        }
        // After a hide, the removal above leaves this view with no parent, so this repaint only
        // runs after show animations.
        if (getParent() != null) {
            ((ViewGroup)getParent()).invalidate();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    public void resetNonConnectionView() {
        // Acts only when the overlay exists, showing is enabled and the overlay is attached
        // somewhere. It is then moved from its current parent into this layout at (10,10).
        if (nonConnectionView != null && NonConnectionView.showView) {
            if (nonConnectionView.getParent() != null) {
                ViewGroup parent = (ViewGroup) nonConnectionView.getParent();
                parent.removeView(nonConnectionView);
                LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 10, 10);
                addView(nonConnectionView, params);
            }
        }
    }

    public void showConnectionView() {
        // Full pages always get the overlay at (10,10) while showView is set, and it is detached
        // from any earlier parent first because a view can have only one parent. Popups and
        // disabled showing only detach it.
        if (NonConnectionView.showView && !isPopup()) {
            if (nonConnectionView == null) {
                nonConnectionView = new NonConnectionView(getContext());
            } else if (nonConnectionView.getParent() != null) {
                ViewGroup parent = (ViewGroup) nonConnectionView.getParent();
                parent.removeView(nonConnectionView);
            }
            LayoutParams params = new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 10, 10);
            addView(nonConnectionView, params);
        } else if (nonConnectionView != null) {
            if (nonConnectionView.getParent() != null) {
                ViewGroup parent = (ViewGroup) nonConnectionView.getParent();
                parent.removeView(nonConnectionView);
            }
        }
    }

    @Override
    public void postInvalidate() {
        try {
            // Clearing the painted flag makes the next onDraw repaint every layer. Any exception
            // is printed, and that redraw request is then not posted.
            page.getState().setPainted(false);
            super.postInvalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void blockingPage() {
        // Added as the last child at the full page size, so the transparent button sits above the
        // other children and is the first to receive touches in that area.
        blockingView = new ImageButton(this.getContext());
        blockingView.setBackgroundColor(Color.TRANSPARENT);
        addView(blockingView, 0, 0, page.getWidth(), page.getHeight());
    }

    public void unblockingPage() {
        if (blockingView != null) {
            removeView(blockingView);
            blockingView = null;
        }
    }

    public boolean isBlockingPage() {
        return blockingView != null;
    }

    @Override
    public boolean onTouchEventContinue(TouchEvent event, boolean fromPassword) {
        // Always returns false.
        return false;
    }

    public boolean isDragable() {
        boolean b = fromDragableButton;
        if (!b) {
            Short cp = page.getChannelPort();
            Short cc = page.getChannelCode();
            // Draggable popups are those whose channel port is 0 and whose channel code is
            // CP_PageFlip_PopupDrag. Null port or code means not draggable.
            if (isPopup() && cp != null && cp == 0 && cc != null && cc == Port0Manager.CP_PageFlip_PopupDrag) {
                b = true;
            } else {
                b = false;
            }
        }
        return b;
    }

    /**
     * Called by runAnimation with the chosen direction, parent and wrapper. A null newParent
     * clears fakeView.
     */
    public void setShowAnimation(boolean showAnimation, PageLayout oldParent, AbsoluteLayout newParent) {
        parentView = oldParent;
        fakeView = newParent;
        this.showAnimation = showAnimation;
    }

    public boolean isShowAnimation() {
        return showAnimation;
    }

    /**
     * Builds one AnimationSet from a translate or alpha animation plus an optional fade, both
     * lasting the page's show or hide time times 100 ms. Slides wrap the popup in a clipping
     * layout that spans from the page to its show or hide location, so the popup is only visible
     * inside that area.
     */
    public void runAnimation(boolean show) {
        Log.i(TAG, "RunAnimation()................. " + page.getName());
        int showLocX = page.getShowLocX();
        int showLocY = page.getShowLocY();
        int hideLocX = page.getHideLocX();
        int hideLocY = page.getHideLocY();
        int delta = 0;
        boolean createFakeView = false;
        AnimationSet animationSet = new AnimationSet(true);
        Animation animation = null;
        Animation fadeAnimation = null;
        AbsoluteLayout transparentView = null;
        int time_const = 100;

        PageLayout parent;
        // While the popup is wrapped, getParent() returns the wrapper, so the remembered page
        // parent is used instead.
        if (fakeView == null) {
            parent = (PageLayout) getParent();
        } else {
            parent = parentView;
        }

        long timeAnimation;

        if (!show) {
            timeAnimation = page.getHideTime() * time_const;
            // Hiding drops the hide task reference, so stopHideTask and deactivate no longer reach
            // any scheduled task.
            hideTimerTask = null;
            if (page.getHideEffect() == Page.ShowEffect.FADE) {
                animation = new AlphaAnimation(1f, 0f);
                animation.setAnimationListener(this);
            } else if (page.getHideEffect() == Page.ShowEffect.SLIDE_FROM_LEFT || page.getHideEffect() == Page.ShowEffect.SLIDE_FROM_LEFT_FADE) {
                int width = 0;
                int fromLeft = 0;

                // With hideLocX 0 the popup slides its full right edge off the left side. For
                // example, x 100 and width 200 give a 300 px slide and a wrapper from 0 to 300.
                if (hideLocX == 0) {
                    width = page.getX() + page.getWidth();
                    fromLeft = hideLocX;
                    createFakeView = true;
                } else if (hideLocX <= getLeft() && hideLocX != 0) {
                    createFakeView = true;
                    width = page.getX() + page.getWidth() - hideLocX;
                    fromLeft = hideLocX;
                } else if (hideLocX > getLeft()) {
                    // When the hide location lies to the right of the view's left edge, the
                    // wrapper is exactly the page bounds, so the popup is clipped as soon as it
                    // starts moving.
                    createFakeView = true;
                    fromLeft = page.getX();
                    width = page.getWidth();
                }

                animation = new TranslateAnimation(0, -width, 0, 0);
                if (createFakeView) {
                    // The offset width minus page width keeps the popup at its screen x inside the
                    // wrapper. For example, hideLocX 40, x 100 and width 200 give a wrapper at 40,
                    // 260 wide, with the popup at 60 inside it, which is screen x 100.
                    transparentView = createFakeView(fromLeft, page.getY(), width, page.getHeight(), width - page.getWidth(), 0);
                }
                if (page.getHideEffect() == Page.ShowEffect.SLIDE_FROM_LEFT_FADE) {
                    fadeAnimation = new AlphaAnimation(1f, 0f);
                }
            } else if (page.getHideEffect() == Page.ShowEffect.SLIDE_FROM_RIGHT || page.getHideEffect() == Page.ShowEffect.SLIDE_FROM_RIGHT_FADE) {
                int width = 0;
                int fromLeft = 0;
                int screenWidth = AppContext.getInstance().getTp4Data().getProject().getScreenWidth();

                // Example: x 100, width 200 and hideLocX 500 give a 600 px slide, clipped by a
                // wrapper starting at x 100.
                if (hideLocX > page.getX() + page.getWidth() && hideLocX != screenWidth) {
                    createFakeView = true;
                    width = hideLocX - page.getX() + page.getWidth();
                    fromLeft = page.getX();
                } else if (hideLocX < page.getX() + page.getWidth()) {
                    createFakeView = true;
                    fromLeft = page.getX();
                    width = page.getWidth();
                } else if (hideLocX == screenWidth) {
                    // With the screen edge as the target, the slide distance is the space from the
                    // page's left edge to the right side of the screen.
                    width = screenWidth - page.getX();
                    fromLeft = page.getX();
                    createFakeView = true;
                }

                animation = new TranslateAnimation(0, width, 0, 0);
                if (createFakeView) {
                    transparentView = createFakeView(fromLeft, page.getY(), width, page.getHeight(), 0, 0);
                }

                if (page.getHideEffect() == Page.ShowEffect.SLIDE_FROM_RIGHT_FADE) {
                    fadeAnimation = new AlphaAnimation(1f, 0f);
                }
            } else if (page.getHideEffect() == Page.ShowEffect.SLIDE_FROM_TOP || page.getHideEffect() == Page.ShowEffect.SLIDE_FROM_TOP_FADE) {
                int height = 0;
                int fromTop = 0;

                // With hideLocY 0 no wrapper is built. transparentView stays null, so
                // setShowAnimation clears fakeView and the popup slides up by y plus height
                // without clipping.
                if (hideLocY > page.getY()) {
                    createFakeView = true;
                    height = page.getHeight();
                    fromTop = page.getY();
                } else if (hideLocY <= page.getY() && hideLocY != 0) {
                    createFakeView = true;
                    fromTop = hideLocY;
                    // The wrapper starts at hideLocY, and the popup offset, height minus page
                    // height, equals y minus hideLocY, which keeps it at its screen y.
                    height = page.getHeight() + (page.getY() - hideLocY);
                } else if (hideLocY == 0) {
                    height = page.getY() + page.getHeight();
                    fromTop = 0;
                }

                animation = new TranslateAnimation(0, 0, 0, -height);
                if (createFakeView) {
                    transparentView = createFakeView(page.getX(), fromTop, page.getWidth(), height, 0, height - page.getHeight());
                }
                if (page.getHideEffect() == Page.ShowEffect.SLIDE_FROM_TOP_FADE) {
                    fadeAnimation = new AlphaAnimation(1f, 0f);
                }
            } else if (page.getHideEffect() == Page.ShowEffect.SLIDE_FROM_BOTTOM || page.getHideEffect() == Page.ShowEffect.SLIDE_FROM_BOTTOM_FADE) {
                int height = 0;
                int fromTop = 0;

                if (hideLocY > page.getY() + page.getHeight() && hideLocY != AppContext.getInstance().getTp4Data().getProject().getScreenHeight()) {
                    createFakeView = true;
                    height = hideLocY - page.getY();
                    fromTop = page.getY();
                } else if (hideLocY >= page.getY() + page.getHeight() && hideLocY != 0) {
                    // A hide location on the screen's bottom edge builds no wrapper and slides by
                    // the screen height plus the page height.
                    if (hideLocY == AppContext.getInstance().getTp4Data().getProject().getScreenHeight()) {
                        height = AppContext.getInstance().getTp4Data().getProject().getScreenHeight() + page.getHeight();
                        fromTop = page.getY();
                    }
                } else {
                    // Otherwise the wrapper is exactly the page bounds, so the popup is clipped as
                    // it moves down.
                    createFakeView = true;
                    fromTop = page.getY();
                    height = page.getHeight();
                }
                animation = new TranslateAnimation(0, 0, 0, height);
                if (createFakeView) {
                    transparentView = createFakeView(page.getX(), fromTop, page.getWidth(), height, 0, page.getY() - fromTop);
                }
                if (page.getHideEffect() == Page.ShowEffect.SLIDE_FROM_BOTTOM_FADE) {
                    fadeAnimation = new AlphaAnimation(1f, 0f);
                }
            }
        } else {
            timeAnimation = page.getShowTime() * time_const;
            if (page.getShowEffect() == Page.ShowEffect.FADE) {
                animation = new AlphaAnimation(0f, 1f);
            } else if (page.getShowEffect() == Page.ShowEffect.SLIDE_FROM_LEFT || page.getShowEffect() == Page.ShowEffect.SLIDE_FROM_LEFT_FADE) {
                int width = 0;
                int fromLeft = 0;

                // Example: showLocX 20, x 100 and width 200 give width 280 and a wrapper from 20
                // to 300 with the popup at 80 inside it. The popup starts 280 px to the left,
                // outside the wrapper, so clipping hides it until it slides in.
                if (showLocX < page.getX()) {
                    createFakeView = true;
                    fromLeft = showLocX;
                    width = page.getX() - showLocX + page.getWidth();
                } else if (showLocX >= page.getX()) {
                    createFakeView = true;
                    width = page.getWidth();
                    fromLeft = page.getX();
                }

                animation = new TranslateAnimation(-width, 0, 0, 0);
                if (createFakeView) {
                    transparentView = createFakeView(fromLeft, page.getY(), width, page.getHeight(), width - page.getWidth(), 0);
                }
                if (page.getShowEffect() == Page.ShowEffect.SLIDE_FROM_LEFT_FADE) {
                    fadeAnimation = new AlphaAnimation(0f, 1f);
                }
            } else if (page.getShowEffect() == Page.ShowEffect.SLIDE_FROM_RIGHT || page.getShowEffect() == Page.ShowEffect.SLIDE_FROM_RIGHT_FADE) {
                int width = 0;
                // Compares against the view's laid-out width from getWidth() rather than the page
                // width. Example: showLocX 500 and x 100 give a 400 px wrapper at the page's x,
                // and the popup starts at its right end.
                if (showLocX < page.getX() + getWidth()) {
                    createFakeView = true;
                    width = page.getWidth();
                } else if (showLocX > page.getX() + getWidth()) {
                    width = showLocX - page.getX();
                    createFakeView = true;
                }

                animation = new TranslateAnimation(width, 0, 0, 0);
                if (createFakeView) {
                    transparentView = createFakeView(page.getX(), page.getY(), width, page.getHeight(), 0, 0);
                }

                if (page.getShowEffect() == Page.ShowEffect.SLIDE_FROM_RIGHT_FADE) {
                    fadeAnimation = new AlphaAnimation(0f, 1f);
                }
            } else if (page.getShowEffect() == Page.ShowEffect.SLIDE_FROM_TOP || page.getShowEffect() == Page.ShowEffect.SLIDE_FROM_TOP_FADE) {
                int fromTop = 0;

                // Example: y 300, height 100 and showLocY 100 give delta 200 and start -300. The
                // wrapper spans from 100 to 400 with the popup 200 down inside it, so the popup
                // starts above the wrapper and enters through the top.
                if (showLocY <= page.getY() && showLocY != 0) {
                    fromTop = showLocY - page.getY() - page.getHeight();
                    delta = page.getY() - showLocY;
                    createFakeView = true;
                } else if (showLocY > page.getY()) {
                    fromTop = -page.getHeight();
                    createFakeView = true;
                } else if (showLocY == 0) {
                    // A show location of 0 builds no wrapper, and the popup starts y plus height
                    // higher, which is fully above the screen top.
                    fromTop = -page.getY() - page.getHeight();
                }

                animation = new TranslateAnimation(0, 0, fromTop, 0);
                if (createFakeView) {
                    transparentView = createFakeView(page.getX(), page.getY() - delta, page.getWidth(), page.getHeight() + delta, 0, delta);
                }
                if (page.getShowEffect() == Page.ShowEffect.SLIDE_FROM_TOP_FADE) {
                    fadeAnimation = new AlphaAnimation(0f, 1f);
                }

            } else if (page.getShowEffect() == Page.ShowEffect.SLIDE_FROM_BOTTOM || page.getShowEffect() == Page.ShowEffect.SLIDE_FROM_BOTTOM_FADE) {
                int fromTop = 0;

                // A show location on the screen's bottom edge builds no wrapper, and the popup
                // starts that far below its place.
                if (showLocY == AppContext.getInstance().getTp4Data().getProject().getScreenHeight()) {
                    delta = showLocY - page.getY();
                    fromTop = showLocY - page.getY();
                } else if (showLocY > page.getY() + page.getHeight()) {
                    fromTop = showLocY;
                    delta = showLocY - page.getY();
                    createFakeView = true;
                } else if (showLocY <= page.getY() + page.getHeight()) {
                    // Otherwise the popup starts at the page's bottom edge plus its y, and the
                    // wrapper is the page bounds.
                    fromTop = page.getY() + page.getHeight();
                    delta = page.getHeight();
                    createFakeView = true;
                }

                animation = new TranslateAnimation(0, 0, fromTop, 0);
                if (createFakeView) {
                    transparentView = createFakeView(page.getX(), page.getY(), page.getWidth(), delta, 0, 0);
                }
                if (page.getShowEffect() == Page.ShowEffect.SLIDE_FROM_BOTTOM_FADE) {
                    fadeAnimation = new AlphaAnimation(0f, 1f);
                }
            }
        }
        // Stores the direction and wrapper that onAnimationEnd and the next call depend on.
        setShowAnimation(show, parent, transparentView);
        // Only the main animation has this listener, so onAnimationEnd runs once per call even
        // when a fade is added.
        animation.setAnimationListener(this);
        animation.setDuration(timeAnimation);
        animationSet.addAnimation(animation);

        if (fadeAnimation != null) {
            fadeAnimation.setDuration(timeAnimation);
            animationSet.addAnimation(fadeAnimation);
        }

        // Each part of the set has its own duration, and both use the same value, so slide and
        // fade finish together.
        startAnimation(animationSet);

    }

    /**
     * Geometry arguments are used only when no wrapper exists yet. Otherwise the existing fakeView
     * is returned unchanged.
     */
    private AbsoluteLayout createFakeView(int xView, int yView, int widthView, int heightView, int popupX, int popupY) {
        AbsoluteLayout transparentView = new AbsoluteLayout(AppContext.getInstance().getContext());
        if (fakeView == null) {
            PageLayout parent = (PageLayout) getParent();
            // The popup goes inside the wrapper at the page's model size, without the two extra
            // pixels added by addView.
            LayoutParams params = new LayoutParams(page.getWidth(), page.getHeight(), popupX, popupY);
            if (parent != null && getParent() instanceof ViewGroup) {
                parent.removeView(this);
            }
            parent.addView(transparentView, xView, yView, widthView, heightView);
            // Clipping makes the parts of the popup outside the wrapper rectangle invisible, which
            // creates the slide-in and slide-out effect.
            transparentView.setClipChildren(true);
            transparentView.addView(this, params);
        } else {
            transparentView = fakeView;
        }
        return transparentView;
    }

    public AbsoluteLayout getFakeView() {
        return fakeView;
    }

    public void removeFakeView() {
        // Acts only while this view has a parent and a wrapper is recorded. Clearing fakeView
        // makes the next animation build a new wrapper.
        if (getParent() != null && getParent() instanceof ViewGroup && fakeView != null) {
            ((ViewGroup) getParent()).removeView(fakeView);
            fakeView = null;
        }
    }
}
