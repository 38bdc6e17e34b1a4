/*
 * Base Android view for a touch panel button that is built from a Button XML model and renders one
 * of its 1-based states. The constructor picks the start state, registers a ButtonListener with
 * the EventDispatcher for each mapped address, channel and level key, and seeds the level value.
 * drawCurrentState paints the current state into that state's cached bitmap in the order its
 * draw-order string gives, and the painted flag stops repainting until invalidateStates clears it.
 * Touches go through TouchEventManager; on touch down the button sends commands and strings,
 * dispatches its page flips and handles device buttons on port 0. Level helpers convert between
 * pixel positions and the button range, and activate/deactivate register and unregister the
 * component with the clock, connect, battery and dynamic image managers.
 */
package com.weltero.tpcontrol.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.activity.TPControlListener;
import com.weltero.tpcontrol.channel.ChannelManager;
import com.weltero.tpcontrol.command.Command;
import com.weltero.tpcontrol.event.BatteryManager;
import com.weltero.tpcontrol.event.ClockManager;
import com.weltero.tpcontrol.event.ColorPickerManager;
import com.weltero.tpcontrol.event.ConnectManager;
import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.event.EventDispatcher;
import com.weltero.tpcontrol.event.EventFactory;
import com.weltero.tpcontrol.event.EventListener;
import com.weltero.tpcontrol.event.Key;
import com.weltero.tpcontrol.event.KeyboardDispatcher;
import com.weltero.tpcontrol.event.Port0Manager;
import com.weltero.tpcontrol.file.ResourceManager;
import com.weltero.tpcontrol.level.LevelManager;
import com.weltero.tpcontrol.net.DynamicImagesManager;
import com.weltero.tpcontrol.net.NetLinxNetworkManager;
import com.weltero.tpcontrol.utils.BitmapUtils;
import com.weltero.tpcontrol.utils.Calc;
import com.weltero.tpcontrol.utils.StringUtils;
import com.weltero.tpcontrol.view.texteffect.AbstractTextEffect;
import com.weltero.tpcontrol.xml.map.MapElement;
import com.weltero.tpcontrol.xml.page.Button;
import com.weltero.tpcontrol.xml.page.Page;
import com.weltero.tpcontrol.xml.page.PageFlip;
import com.weltero.tpcontrol.xml.page.State;
import com.weltero.tpcontrol.xml.prj.Resource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <code>AbstractComponent</code>
 * is the base view for touch panel buttons.
 * It draws fill, bitmap, icon, text, border
 * and mask of the current state.
 * <code>AbstractComponent</code> contains design-time
 * values such as state, range etc
 * that used in drawing.
 * Also it is used for "Touch Event Handling".
 * 
 * This class contains the page flip type constants.
 */
public abstract class AbstractComponent extends View implements AbstractElement, ViewElement {

    /**
     * Flip to a standard page
     */
    public static final String PAGE_FLIP_STANDART_PAGE = "stan";
    
    /**
     * Flip to previous page - stack page flip
     */
    public static final String PAGE_FLIP_PREVIOUS_PAGE = "prev";
    
    /**
     * Show popup 
     */
    public static final String PAGE_FLIP_SHOW_POPUP = "sShow";
    
    /**
     * Hide popup
     */
    public static final String PAGE_FLIP_HIDE_POPUP = "sHide";
    
    /**
     * Show/hide popup 
     */
    public static final String PAGE_FLIP_TOGGLE_POPUP = "sToggle";
    
    /**
     * Matched in handlePageFlip, which dispatches a PPA command whose pageName parameter is the
     * flip value rather than the page the button sits on.
     */
    public static final String PAGE_FLIP_HIDE_POPUP_ON_PAGE = "scPage";
    
    /**
     * Clear all popups
     */
    public static final String PAGE_FLIP_CLEAR_ALL = "aClear";
    
    /**
     * Clear popup group
     */
    public static final String PAGE_FLIP_CLEAR_GROUP = "gClear";

    /**
     * Clear popups on current page
     */
    public static final String PAGE_FLIP_CLEAR_PAGE = "pClear";
    /**
     * Forget page flip
     * 
     */
    public static final String PAGE_FLIP_FORGET = "forget";
    
    /**
     * Android 4x5 ColorMatrix applied in onDraw when the button is disabled; its three colour rows
     * are identical, so red, green and blue come out equal, and the fourth row passes alpha
     * through unchanged.
     */
    public static float[] grayScaleMap = new float[] {
        0.3019607843137255F,	0.5882352941176470F,	0.1098039215686275F, 	0.0000000000000000F, 	0.0000000000000000F,
        0.3019607843137255F,	0.5882352941176470F,	0.1098039215686275F, 	0.0000000000000000F, 	0.0000000000000000F,
        0.3019607843137255F,	0.5882352941176470F,	0.1098039215686275F, 	0.0000000000000000F, 	0.0000000000000000F,
        0.0000000000000000F,	0.0000000000000000F,	0.0000000000000000F, 	1.0000000000000000F, 	0.0000000000000000F,
        };
    
    /**
     * Index of current state
     */
    private int currentStateIndex = 1;
    
    /**
     * Reference to {@link Button} XML model 
     */
    protected Button button;
    
    /**
     * Level value
     */
    protected int levelValue = Integer.MIN_VALUE;
    
    /**
     * Channel value
     */
    protected byte channelValue = 1;
        
    /**
     * Flag that subclasses can use to track whether a touch is held down on this component.
     */
    protected boolean touchDown = false;

    /**
     * Paint (see Android Paint class) that used in draw
     */
    protected Paint paint;
    
    /**
     * Wraps touch delivery so an up event that lands on a component whose parent page is no longer
     * shown still reaches the component before that page is dropped.
     */
    class TouchListener implements OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            
            // Only the up action on a hidden non-popup page takes the special path; down and move
            // events, and any touch on a popup, go straight to onTouchEvent.
            if (v.getParent() != null && v.getParent() instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) v.getParent();
                if (!parent.isShown() && !((PageLayout)parent).isPopup() && event.getAction() == MotionEvent.ACTION_UP) {
                    // we should pass touch event to hidden view
                    v.onTouchEvent(event);
                    // After the hidden page has seen the release it is removed from the content
                    // view, and false is returned so the touch counts as not consumed.
                    TPControlListener.getContentView().removeView(parent);
                    return false;
                }
            }
            // Normal path: the result of the component's own handling decides whether the touch is
            // consumed.
            return v.onTouchEvent(event);
        }
        
    }
   
    /**
     * Order matters: the model must be stored before the state and range setup, and the state must
     * be chosen before changeLevelValue runs, since subclasses may draw or store the level against
     * the current state.
     */
    public AbstractComponent(Context context, Button button) {
        super(context);
        
        // Installed so every touch first passes the hidden-page check in TouchListener.
        this.setOnTouchListener(new TouchListener());
        
        this.button = button;
        this.setBackgroundColor(Color.TRANSPARENT);
        
        // invert and on feedback start in the last state
        switch (button.getFeedback()) {
            // With invert or on feedback the button starts in its last state, e.g. state 2 of a
            // two-state button; setCurrentState does nothing when that equals the default index 1.
            case INVERT:
            case ON:
                setCurrentState(button.getStateCount());
                break;
        }
        
        // Keyboard buttons get a range of 0 to states minus one, so a three-state button gets
        // range 0..2, one value per state index.
        if (KeyboardDispatcher.isKeyboardEvent(this)) {
            button.setRangeLow(0);
            button.setRangeHigh(button.getStates().size() - 1);
        }
                
        // The same ButtonListener is registered for each of the address, channel and level keys
        // the button has, so one listener gets all its events.
        MapElement me;
        EventListener listener = new ButtonListener(this);
        // An address key is looked up only when both address port and code are set; the same rule
        // holds for channel and level below.
        if (button.getAddressPort() != null && button.getAddressCode() != null) {
            MapElement.EKey mapKey = new MapElement.EKey(button);
            me = AppContext.getInstance().getTp4Data().getMap().getAddressMap().get(mapKey);
            EventDispatcher.getInstance().setListener(me, listener);
        }
        if (button.getChannelPort() != null && button.getChannelCode() != null) {
            MapElement.EKey mapKey = new MapElement.EKey(button);
            me = AppContext.getInstance().getTp4Data().getMap().getChannelMap().get(mapKey);
            EventDispatcher.getInstance().setListener(me, listener);
        }
        // With a level mapping the start value comes from LevelManager; without one the level is
        // set to 0, so changeLevelValue always runs once in the constructor.
        if (button.getLevelPort() != null && button.getLevelCode() != null) {
            MapElement.EKey mapKey = new MapElement.EKey(button);
            me = AppContext.getInstance().getTp4Data().getMap().getLevelMap().get(mapKey);
            EventDispatcher.getInstance().setListener(me, listener);
            
            // update level value
            int l = LevelManager.getInstance().getLevel(button.getLevelPort(), button.getLevelCode());
            // False is passed so the value from LevelManager is taken as it is and not normalized.
            changeLevelValue(l, false);
            
        } else {
            changeLevelValue(0, false);
        }
        // Colour picker receivers get their initial colour set up once the level has been seeded.
        if (ColorPickerManager.isColorPickerReceiver(this)) {
            ColorPickerManager.getInstance().initColorComponent(this);
        }
    }
    
    public int getLevelValue() {
        return levelValue;
    }
    
    /**
     * Builds the key from the button's level port and code each call, so it follows changes made
     * to the model.
     */
    public Key getLevelKey() {
    	return Key.createLevelKey(button.getLevelPort(), button.getLevelCode());
    }
    
    /**
     * Draws the current state into its bitmap in the state's draw order,
     * unless it is already painted.
     * @return the state bitmap, or null if there is none
     */
    protected Bitmap drawCurrentState() {
        // 1. create back canvas
        State state = getCurrentState();
        // The bitmap belongs to the State and is reused between draws; a null result means there
        // is nothing to draw and the caller gets null.
        Bitmap result = state.getStateBitmap(button);
        if (result == null) {
            return null;
        }
        Canvas canvas = new Canvas(result);
        
        // Painting runs only once per state until invalidateStates clears the flag, so later calls
        // return the cached bitmap.
        if (!state.isPainted()) {
            // The draw order is read as consecutive two-character codes, so its length is expected
            // to be even; for example "0104" paints fill then text, and codes other than 01 to 05
            // are skipped.
            for (int i = 0; i < state.getDrawOrder().length(); i = i + 2) {
                String drawing = state.getDrawOrder().substring(i, i + 2);
                if ("01".equals(drawing)) {
                    onDrawFill(canvas);
                } else if ("02".equals(drawing)) {
                    onDrawBitmap(canvas);
                } else if ("03".equals(drawing)) {
                    onDrawIcon(canvas);
                } else if ("04".equals(drawing)) {
                    onDrawText(canvas);
                } else if ("05".equals(drawing)) {
                    // The border works on the bitmap, not the canvas, because border handlers and
                    // the chameleon path draw straight into the state bitmap.
                    onDrawBorder(result);
                }
            }
            // The mask is always applied after every drawing step, so it clips fill, bitmap, icon,
            // text and border alike.
            onDrawMask(result);
            state.setPainted(true);
        }
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A new Paint is built on every draw so the disabled colour filter and opacity never carry
        // over from an earlier state.
        paint = new Paint();
        // Disabled buttons are drawn through the colour matrix in grayScaleMap.
        if (button.isDisabled()) {
            ColorMatrix cm = new ColorMatrix(grayScaleMap);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
            paint.setColorFilter(filter);
        }
        // set opacity to component
        State state = getCurrentState();
        // State opacity is the starting alpha, 0 to 255.
        int opacity = state.getOverallOpacity();
        // set opacity to page
        ViewParent parent = getParent();
        if (parent instanceof PageLayout) {
            PageLayout pl = (PageLayout)parent;
            int pageOpacity = pl.getOverallOpacity();
            // Page opacity scales the state opacity only when the page is not fully opaque; e.g.
            // state 200 on a page at 128 gives round(200 * 128/255) = 100.
            if (pageOpacity < 255) {
                opacity = Math.round(opacity * (pageOpacity / 255f));
            }
        }
        paint.setAlpha(opacity);
    }
    
    @Override
    public void onDrawFill(Canvas canvas) {
        // Chameleon fill uses the chameleon image as a shape; without it, or with a border set,
        // the fill colour covers the whole canvas.
        State state = getCurrentState();
        if (isChameleonImageDrawable(state)) {
            // A fully transparent fill colour skips the fill entirely on the chameleon path.
            if (Color.alpha(state.getFillColor()) != 0) {
                try {
                    File chamelionImageFile = new File(AppContext.getInstance().getProjectDir(), state.getChameleonImageName());
                    // If the chameleon file is missing the plain fill colour is used instead.
                    if (!chamelionImageFile.exists()) {
                        canvas.drawColor(state.getFillColor());
                    } else {
                        Bitmap chamelionImage = ResourceManager.getInstance().getBitmap(chamelionImageFile);
                        // The fill bitmap is canvas-sized and flooded with the fill colour before
                        // the image's red channel is applied to it as alpha.
                        Bitmap fillBitmap = ResourceManager.getInstance().createBitmap(canvas.getWidth(), canvas.getHeight());
                        fillBitmap.eraseColor(state.getFillColor());
                        // The image is centred: with a 100 px wide canvas and an 80 px wide image
                        // the x offset is (100 - 80) / 2 = 10.
                        BitmapUtils.applyAlphaChannel(fillBitmap, chamelionImage, BitmapUtils.RED_CHANNEL, (fillBitmap.getWidth() - chamelionImage.getWidth()) / 2, (fillBitmap.getHeight() - chamelionImage.getHeight()) / 2);
                        AbstractElementHelper.drawBitmap(canvas, fillBitmap, State.Justification.CENTER_MIDDLE, 0, 0);
                    }
                } catch (OutOfMemoryError e) {
                    // just not to draw fill
                    e.printStackTrace();
                } catch (FileNotFoundException e) {
                    // A file or read error leaves the fill out but the rest of the state still
                    // draws.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }                    
            }
        } else {
            canvas.drawColor(state.getFillColor());
        }            
    }

    @Override
    public void onDrawBorder(Bitmap bitmap) {
        // The chameleon border comes from the image's green channel tinted with the border colour;
        // otherwise the border handler of the state draws it.
        State state = getCurrentState();
        if (isChameleonImageDrawable(state)) {
            // A fully transparent border colour draws no chameleon border.
            if (Color.alpha(state.getBorderColor()) != 0) {
                try {
                    // A canvas on the state bitmap is needed because this hook gets the bitmap,
                    // not a canvas.
                    Canvas canvas = new Canvas(bitmap);
                    
                    File chamelionImageFile = new File(AppContext.getInstance().getProjectDir(), state.getChameleonImageName());
                    Bitmap chamelionImage = ResourceManager.getInstance().getBitmap(chamelionImageFile);
                    
                    Bitmap borderBitmap = BitmapUtils.getColorChannelBitmapFilled(chamelionImage, BitmapUtils.GREEN_CHANNEL, state.getBorderColor());
                    
                    AbstractElementHelper.drawBitmap(canvas, borderBitmap, State.Justification.CENTER_MIDDLE, 0, 0);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();   
                } catch (IOException e) {
                    e.printStackTrace();   
                }
            }                
        } else {
            // With no border and no chameleon image there is nothing to draw.
            if (state.getBorder() != null) {
                state.getBorder().getHandler().handle(getContext(), bitmap, state, state.getBorderColor());
            }            
        }            
    }

    @Override
    public void onDrawIcon(Canvas canvas) {            
        // Icons are named by slot; the slot is looked up in the project's icon file map and an
        // unmapped slot draws nothing.
        State state = getCurrentState();
        if (state.getIconSlot() != null) {
            // find icon if file by slot and convert it to bitmap
            String iconName = AppContext.getInstance().getTp4Data().getIconFiles().get(state.getIconSlot());
            if (iconName != null) {
                try {
                    File iconFile = new File(AppContext.getInstance().getProjectDir(), iconName);                        
                    Bitmap bitmap = ResourceManager.getInstance().getBitmap(iconFile);
                    // Icon placement follows the state's icon justification and x/y offsets.
                    AbstractElementHelper.drawBitmap(canvas, bitmap, state.getIconJustification(), state.getIconX(), state.getIconY());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }                
        }            
    }

    @Override
    public void onDrawBitmap(Canvas canvas) {            
        // A null or empty bitmap name draws nothing; static and dynamic bitmaps take separate
        // paths.
        State state = getCurrentState();
        if (state.getBitmapName() != null && state.getBitmapName().length() > 0) {
            if (!state.isDynamic()) {
                try {
                    String bitmapName = state.getBitmapName();
                    File bitmapFile;
                    // A name without a dot is tried as .jpg first and then .png, so "logo" becomes
                    // logo.jpg if that exists, else logo.png.
                    if (!bitmapName.contains(".")) {
                        // can be jpg or png
                        bitmapFile = new File(AppContext.getInstance().getProjectDir(), bitmapName.concat(".jpg"));
                        if (!bitmapFile.exists()) {
                            bitmapFile = new File(AppContext.getInstance().getProjectDir(), bitmapName.concat(".png"));
                        }
                    } else {
                        bitmapFile = new File(AppContext.getInstance().getProjectDir(), bitmapName);
                    }                        
                    Bitmap bitmap = ResourceManager.getInstance().getBitmap(bitmapFile);
                    // A null bitmap from ResourceManager is skipped rather than drawn.
                    if (bitmap != null) {
                        AbstractElementHelper.drawBitmap(canvas, bitmap, state.getBitmapJustification(), state.getBitmapX(), state.getBitmapY());
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                Bitmap bitmap = null;
                // Dynamic images are resolved by bitmap name to a Resource; if there is no such
                // resource nothing is drawn.
                Resource resource = ResourceManager.getInstance().getResource(getCurrentState().getBitmapName());
                if (resource != null) {
                    // The resource is added to DynamicImagesManager only when it has no task yet,
                    // so repeated draws do not add it twice.
                    if (DynamicImagesManager.getInstance().getTaskResource(resource) == null) {
                        DynamicImagesManager.getInstance().addResource(resource);
                    }
                    // The component is recorded on the resource before the current image is read
                    // by name.
                    resource.addResourceElement(this);
                    bitmap = ResourceManager.getInstance().getResourceByName(state.getBitmapName());
                }
                if (bitmap != null) {
                    // Scale to fit keeps the aspect ratio by using the smaller of the width and
                    // height ratios.
                    if (state.isScaleToFit()) {
                        int cW = canvas.getWidth();
                        int cH = canvas.getHeight();
                        float bW = bitmap.getWidth();
                        float bH = bitmap.getHeight();
                        // Ratios are float because bW and bH are floats; e.g. canvas 200x100 with
                        // bitmap 400x100 gives dW 0.5 and dH 1.0.
                        float dW = cW / bW;
                        float dH = cH / bH;
                        Matrix matrix = new Matrix();
                        // The smaller ratio wins, so the example scales by 0.5 to 200x50 and fits
                        // inside the canvas.
                        if (dW < dH) {
                            matrix.setScale(dW, dW);
                        } else {
                            matrix.setScale(dH, dH);
                            
                        }
                        // A scaled copy is made through ResourceManager with filtering on; the
                        // source bitmap is not changed.
                        bitmap = ResourceManager.getInstance().createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    }
                    
                    AbstractElementHelper.drawBitmap(canvas, bitmap, state.getBitmapJustification(), state.getBitmapX(), state.getBitmapY());
                }
            }
        }            
    }        

    @Override
    public void onDrawText(Canvas canvas) {
        // A null text skips drawing; subclasses can change the text through prepareText before the
        // text effect draws it.
        State state = getCurrentState();
        String text = state.getText();
        if (text != null) {
            AbstractTextEffect.drawText(canvas, state, prepareText(text));
        }
    }
    
    @Override
    public void onDrawMask(Bitmap bitmap) {            
        // The mask is used only for chameleon states, and then the image's alpha channel becomes
        // the alpha of the whole state bitmap.
        State state = getCurrentState();
        if (isChameleonImageDrawable(state)) {           
            // apply the chameleon image as alpha mask
            try {
                File chamelionImageFile = new File(AppContext.getInstance().getProjectDir(), state.getChameleonImageName());
                Bitmap chamelionImage = ResourceManager.getInstance().getBitmap(chamelionImageFile);
                // Centred the same way as the fill: offset is half the size difference on each
                // axis.
                BitmapUtils.applyAlphaChannel(bitmap, chamelionImage, BitmapUtils.ALPHA_CHANNEL, (bitmap.getWidth() - chamelionImage.getWidth()) / 2, (bitmap.getHeight() - chamelionImage.getHeight()) / 2);            
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }            
    }

    @Override
    public Button getXMLModel() {
        return button;
    }
    
    /** 
     * Set the current state of the component (1-based index)
     * 
     * @param currentStateIndex
     * @throws Exception 
     */
    protected void setCurrentStateIndex(int currentStateIndex) throws Exception {
        // The index is 1-based and must lie in 1..stateCount; outside that an Exception is thrown
        // and the state stays as it was.
        if (currentStateIndex < 1 || currentStateIndex > button.getStateCount()) {
            throw new Exception("Invalid set currentState=" + currentStateIndex + ",countState=" + button.getStateCount());
        }
        // The old state's dynamic resource is removed before the index changes, because
        // getCurrentState reads the index.
        State state = getCurrentState();
        if (state.isDynamic()) {
            Resource res = ResourceManager.getInstance().getResource(state.getBitmapName());
            DynamicImagesManager.getInstance().deleteResource(res);
        }
        this.currentStateIndex = currentStateIndex;
        // After the switch the new state's dynamic resource is added, so only the visible state
        // keeps a dynamic image.
        state = getCurrentState();
        if (state.isDynamic()) {
            Resource res = ResourceManager.getInstance().getResource(state.getBitmapName());
            DynamicImagesManager.getInstance().addResource(res);
        }
        
        // The sound belongs to the new state, since the index has already been changed.
        playSound();
    }
    
    /**
     * Get the index of the current state of the component (1-based index)
     * 
     * @return
     */
    protected int getCurrentStateIndex() {
        return currentStateIndex;
    }

    /**
     * Setting the state that is already current does nothing; an invalid index prints a trace but
     * still triggers a repaint.
     */
    public void setCurrentState(int stateIndex) {
        if (stateIndex != getCurrentStateIndex()) {
            try {
                setCurrentStateIndex(stateIndex);
            } catch (Exception e) {
                e.printStackTrace();
            }
            postInvalidate();
        }
    }
 
    @Override
    public State getCurrentState() {
        // Turns the 1-based index into a 0-based list position, so state 1 is list item 0.
        return button.getStates().get(currentStateIndex - 1);
    }
    
    public List<State> getStates() {
        return button.getStates();
    }
    
    public Button getButton() {
        return button;
    }
    
    /**
     * Subclasses overrides this for refusing to draw chamelion image.
     * 
     * @return
     */
    protected boolean isChameleonImageApplicable() {        
        // Default hook that allows the chameleon path; subclasses that override it to return false
        // make every state draw the plain way.
        return true;
    }
    
    protected final boolean isChameleonImageDrawable(State state) {
        // A state uses its chameleon image only if subclasses allow it, it has no border object,
        // and the chameleon name is not empty.
        return isChameleonImageApplicable() && state.getBorder() == null && !StringUtils.isEmpty(state.getChameleonImageName());
    }
    
    /*
     * causes the entire area of the view to be repainted. 
     * This method can be invoked from a thread other than the UI thread.
     * keeps the visibility in sync with the button's hidden flag
     */
    @Override
    public void postInvalidate() {
        // Visibility is synced from the model's hidden flag before the redraw is posted, so hiding
        // a button takes effect on the next repaint request.
        try {
            if (getButton().isHidden()) {
                setVisibility(View.INVISIBLE);
            } else {
                setVisibility(View.VISIBLE);
            }
            // Any exception while syncing or posting is printed and not passed on.
            super.postInvalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    };
    
    protected void playSound() {
        // The sound comes from the current state; a state with no sound plays nothing.
        String sound = getCurrentState().getSound();
        if (sound != null) {
            AppContext.getInstance().getPlayer().beepUser( sound, true);
        }
    }
    
    /**
     * Changes the level value of the component.
     * 
     * @param level
     */
    @Override
    public abstract void changeLevelValue(int level, boolean normalizeLevel);
    
    
    /**
     * get level value from the {@code LevelManager}
     * and apply it if it differs from the current one.
     * 
     */
    public void changeLevelValueFromLevelManager() {
        
        // Reads the level by the button's level port and code and clamps it to the button range;
        // e.g. range 0..255 and a stored 300 give 255.
        int l = LevelManager.getInstance().getLevel(button.getLevelPort(), button.getLevelCode());
        int newLevelValue = trimToLevelRange(l);
        
        // The update runs only on a change, and levelValue starts at Integer.MIN_VALUE, so the
        // first compare always differs unless a subclass has stored a value.
        if (levelValue != newLevelValue) {
            changeLevelValue(newLevelValue, false);
        }
    }
    
    /**
     * Reads this button's channel from ChannelManager and, only if it changed, stores it and lets
     * subclasses react in changeStateFromChannel.
     */
    public void changeChannelFromChannelManager() {
        
        try {
            Short port = button.getChannelPort();
            // A button without a channel port or code has no channel to follow.
            if (port == null) {
                return;
            }
            Short code = button.getChannelCode();
            if (code == null) {
                return;
            }
            Byte b = ChannelManager.getInstance().getChannel(port, code);
            byte newChannelValue = channelValue;
            // A null from ChannelManager means no known value, so the current channelValue is kept
            // and nothing changes.
            if (b != null) {
                newChannelValue = (byte)b;
            }
            if (newChannelValue != channelValue) {
                channelValue = newChannelValue;
                changeStateFromChannel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Hook with an empty default; subclasses override it to map channelValue to a state.
     */
    protected void changeStateFromChannel() {
    }
    
    /***
     * Marks the component active, updates its channel value and
     * registers it with the clock, connect and battery managers
     * and the dynamic images manager where needed.
     */
    @Override
    public void activate() {
        
        // The active flag is set first, then the channel is refreshed so the view shows the latest
        // channel value on activation.
        button.setActive(true);
        changeChannelFromChannelManager();
        if (ClockManager.isClockReceiver(this)) {
            ClockManager.getInstance().onComponentActivate(this);
        }
        if (ConnectManager.isReceiver(this)) {
            ConnectManager.getInstance().onComponentActivate(this);
        }
        if (BatteryManager.isReceiver(this)) {
            BatteryManager.getInstance().onComponentActivate(this);
        }
        // The current state's dynamic image is added here and removed in deactivate, matching the
        // swap in setCurrentStateIndex.
        if (getCurrentState().isDynamic()) {
            Resource res = ResourceManager.getInstance().getResource(getCurrentState().getBitmapName());
            DynamicImagesManager.getInstance().addResource(res);
        }
    }

    @Override
    public void deactivate() {

        // Mirrors activate: the same receiver checks decide which managers get told that the
        // component is no longer active.
        button.setActive(false);
        if (ClockManager.isClockReceiver(this)) {
            ClockManager.getInstance().onComponentPassivate(this);
        }
        if (ConnectManager.isReceiver(this)) {
            ConnectManager.getInstance().onComponentPassivate(this);
        }
        if (BatteryManager.isReceiver(this)) {
            BatteryManager.getInstance().onComponentPassivate(this);
        }
        if (getCurrentState().isDynamic()) {
            Resource res = ResourceManager.getInstance().getResource(getCurrentState().getBitmapName());
            DynamicImagesManager.getInstance().deleteResource(res);
        }        
    }
        
    /**
     * Sends the level value to the NetLinx master if the button
     * has a positive level port and level code.
     * 
     * @param levelValue to be sent
     */
    protected void sendLevelToNL(int levelValue) {
        // Port 0 and code 0 are never sent, nor are null ones; both must be positive.
        if (button.getLevelPort() != null && button.getLevelPort() > 0 
                && button.getLevelCode() != null && button.getLevelCode() > 0) {                
            // The package is built from the button's port, code and the given value, not from the
            // stored levelValue.
            byte[] pkg = NetLinxNetworkManager.getInstance().getPackageFactory().createLevelValue(button.getLevelPort(), button.getLevelCode(), levelValue);
            NetLinxNetworkManager.getInstance().sendPackage(pkg);
        }
    }
    
    public int trimToLevelRange(int value) { 
        // Clamps to the button's rangeLow..rangeHigh through Calc.trimToRange.
        return Calc.trimToRange(value, button.getRangeLow(), button.getRangeHigh());
    } 

    /**
     * X, Y -> level
     *  
     * @param value coordinate
     * @param componentSize size of the component
     * @param loBorder low border size
     * @param hiBorder high border size
     * @param sliderSize size of the slider
     * @param invert up/down, right/left, etc.
     * @return
     */    
    private int scaleLevel(float value, int componentSize, int loBorder, int hiBorder, int sliderSize, boolean invert) {
        
        // The usable track is the size minus both borders and the slider; e.g. size 200, borders
        // 10 and 10, slider 20 give pxRange 160.
        int pxRange = componentSize - loBorder - hiBorder - sliderSize;
        // The slider centre is the reference point: x = 100 gives 100 - 10 - 10 = 80, clamped to
        // 0..pxRange.
        float v = Calc.trimToRange(value - loBorder - sliderSize / 2, 0, pxRange);
        if (invert) {
            // Inverting mirrors the position, so 80 of 160 stays 80 and 30 becomes 130.
            v = pxRange - v;
        }
        // The track position 0..pxRange is mapped by Calc.scale onto the button's range.
        return Calc.scale(v, 0, pxRange, button.getRangeLow(), button.getRangeHigh());            
    }
    
    protected int scaleXToLevel(float x, int controlBarWidth, boolean rangeInvert) {
        State currentState = getCurrentState();
        // Horizontal sliders use the fill left and right insets of the current state's border as
        // low and high borders.
        return currentState != null ? scaleLevel(x, button.getWidth(), currentState.getBorderDescriber().getFillLeft(), currentState.getBorderDescriber().getFillRight(), controlBarWidth, rangeInvert) : 0;
    }
    
    protected int scaleXToLevel(float x, int controlBarWidth) {
        // The button's own range-invert flag is used unless a caller passes one.
        return scaleXToLevel(x, controlBarWidth, button.getRangeInvert()); 
    }
    
    protected int scaleXToLevel(float x) {
        // A slider width of 1 is the default, which leaves 0 for its half width in integer
        // division.
        return scaleXToLevel(x, 1);
    }

    protected int scaleYToLevel(float y, int controlBarHeight, boolean rangeInvert) {
        State currentState = getCurrentState();
        // Vertical sliders use the fill top and bottom insets instead.
        return currentState != null ? scaleLevel(y, button.getHeight(), currentState.getBorderDescriber().getFillTop(), currentState.getBorderDescriber().getFillBottom(), controlBarHeight, rangeInvert) : 0;            
    }
    
    protected int scaleYToLevel(float y, int controlBarHeight) {
        return scaleYToLevel(y, controlBarHeight, button.getRangeInvert());
    }
    
    protected int scaleYToLevel(float y, boolean rangeInvert) {
        return scaleYToLevel(y, 1, rangeInvert);
    }

    protected int scaleYToLevel(float y) {
        return scaleYToLevel(y, 1);
    }

    protected int scaleLevelToSize(int level, int pixelsLow, int pixelsHigh, boolean rangeInvert) {
        // invert levels if rangeInvert is true
        level = rangeInvert ? button.getRangeHigh() - (level - button.getRangeLow()) : level;
        // The level is mapped by Calc.scale from the button range onto the given pixel span.
        return Calc.scale(level, button.getRangeLow(), button.getRangeHigh(), pixelsLow, pixelsHigh);                                
    }

    protected int scaleLevelToHorzSize(int level, int controlBarWidth, boolean rangeInvert) {
        State currentState = getCurrentState();
        // The span runs from the left inset plus half the bar to the width less the right inset
        // less the other half; bar 21 splits as 10 and 11, so nothing is lost to rounding.
        return currentState != null ? scaleLevelToSize(level, currentState.getBorderDescriber().getFillLeft() + controlBarWidth / 2, button.getWidth() - currentState.getBorderDescriber().getFillRight() - (controlBarWidth - controlBarWidth / 2), rangeInvert) : 0;            
    }

    protected int scaleLevelToVertSize(int level, int controlBarHeight, boolean rangeInvert) {
        State currentState = getCurrentState();
        // Same split vertically: height 100, insets 5 and 5, bar 10 give a span of 10 to 90.
        return currentState != null ? scaleLevelToSize(level, currentState.getBorderDescriber().getFillTop() + controlBarHeight / 2, button.getHeight() - currentState.getBorderDescriber().getFillBottom() - (controlBarHeight - controlBarHeight / 2), rangeInvert) : 0;            
    }

    /**
     * On touch down, sends the button's commands and strings,
     * dispatches its page flips and handles the device buttons
     * on port 0 (passwords, protected setup, keyboard, keypad).
     * 
     * @param event
     */
    protected void handlePageFlip(TouchEvent event) {

        // Only a touch down does anything here; up, move and cancel are ignored.
        ViewParent parent;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Commands and strings go out before any page flip, so the master receives them even
            // if a flip hides this button.
            handleCommandString();
            if (button.getPageFlips().size() > 0) {
                parent = null;
                String currentPageName = null;
                // find the outermost non-popup page this component is on
                while (true) {
                    if (parent == null) {
                        parent = getParent();
                    } else {
                        parent = parent.getParent();
                    }
                    if (parent instanceof PageLayout) {
                        PageLayout pl = (PageLayout)parent;
                        if (!pl.isPopup()) {
                            currentPageName = pl.getPageName();
                        }
                    } else {
                        break;
                    }
                }
                Event e;
                // Each page flip of the button is dispatched in model order; types not matched
                // below are ignored.
                for (PageFlip pf : button.getPageFlips()) {
                    if (PAGE_FLIP_SHOW_POPUP.equals(pf.getType())) {
                        
                        // The popup name is appended to the command, and the page name lets the
                        // dispatcher know which page the popup belongs to.
                        String cmd = Command.PPON.getCmd() + pf.getValue();
                        e = EventFactory.createEvent(cmd);
                        e.getParams().put("pageName", currentPageName);
                        EventDispatcher.getInstance().dispatchEvent(e);
                        
                    } else if (PAGE_FLIP_HIDE_POPUP.equals(pf.getType())) {
                        
                        String cmd = Command.PPOF.getCmd() + pf.getValue();                    
                        e = EventFactory.createEvent(cmd);
                        e.getParams().put("pageName", currentPageName);
                        EventDispatcher.getInstance().dispatchEvent(e);
                        
                    } else if ("scPanel".equals(pf.getType())) {
                        
                        String cmd;
                        // A value of "n/a" dispatches PPX with no name; any other value is
                        // appended to PPA.
                        if ("n/a".equals(pf.getValue())) {
                            cmd = Command.PPX.getCmd();
                        } else {
                            cmd = Command.PPA.getCmd() + pf.getValue();
                        }
                        e = EventFactory.createEvent(cmd);
                        e.getParams().put("pageName", currentPageName);
                        EventDispatcher.getInstance().dispatchEvent(e);
                        
                    } else if (PAGE_FLIP_TOGGLE_POPUP.equals(pf.getType())) {
                        
                        // Toggle is built as an Event directly, not parsed from a string, with the
                        // page and popup names as parameters.
                        e = new Event();
                        e.setCommand(Command.TOGGLE_POPUP);
                        e.getParams().put("page", currentPageName);                    	
                        e.getParams().put("popup", pf.getValue());
                        EventDispatcher.getInstance().dispatchEvent(e);
                        
                    } else if (PAGE_FLIP_STANDART_PAGE.equals(pf.getType())) {
                        
                        // Standard page flips append the target page name; a previous-page flip
                        // has no value.
                        String cmd = Command.SHOW_NEXT_PAGE.getCmd() + pf.getValue();
                        e = EventFactory.createEvent(cmd);
                        EventDispatcher.getInstance().dispatchEvent(e);
                        
                    } else if (PAGE_FLIP_PREVIOUS_PAGE.equals(pf.getType())) {
                        
                        String cmd = Command.SHOW_PREVIOUS_PAGE.getCmd();
                        e = EventFactory.createEvent(cmd);
                        EventDispatcher.getInstance().dispatchEvent(e);
                  
                    } else if ("scGroup".equals(pf.getType())) {
                        
                        // The group name travels as a parameter, not in the command text.
                        String cmd = Command.HIDE_POPUP_GROUP.getCmd();
                        e = EventFactory.createEvent(cmd);
                        e.getParams().put("groupName", pf.getValue());
                        EventDispatcher.getInstance().dispatchEvent(e);
                        
                    } else if (PAGE_FLIP_CLEAR_ALL.equals(pf.getType())) {
                        
                        String cmd = Command.PPX.getCmd();
                        e = EventFactory.createEvent(cmd);
                        EventDispatcher.getInstance().dispatchEvent(e);
                        
                    } else if (PAGE_FLIP_FORGET.equals(pf.getType())) {
                        
                        // The flip value is both appended to the command and set as pageName.
                        String cmd = Command.FORGET_PAGE_FLIP.getCmd() + pf.getValue();                    
                        e = EventFactory.createEvent(cmd);
                        e.getParams().put("pageName", pf.getValue());
                        EventDispatcher.getInstance().dispatchEvent(e);

                    } else if (PAGE_FLIP_HIDE_POPUP_ON_PAGE.equals(pf.getType())) {                        
                        
                        String cmd = Command.PPA.getCmd();
                        e = EventFactory.createEvent(cmd);
                        e.getParams().put("pageName", pf.getValue());
                        EventDispatcher.getInstance().dispatchEvent(e);
                    }
                }
            }
                    
            // device buttons on port 0
            if (button.getChannelPort() != null && button.getChannelCode() != null) {
                // Device button checks only apply when a channel port and code exist; the branches
                // are exclusive, so the first match wins.
                if (isChannelPasswordsSet(button.getChannelPort(), button.getChannelCode())) {
                    // ask password which has set one of device buttons (31-35)
                    AppContext.getInstance().getHandler().post(new Runnable() {                    	
                        public void run() {
                            KeyboardDialog dialog = KeyboardDialog.getInstance();
                            dialog.setPassword(button.getChannelCode());
                        }
                    });
                } else if (isChannelPageFlipProtectedSetup(button.getChannelPort(), button.getChannelCode())) {
                    final AbstractComponent component = this;
                    AppContext.getInstance().getHandler().post(new Runnable() {                    	
                        public void run() {
                            KeyboardDialog dialog = KeyboardDialog.getInstance();
                            // Protected setup asks for password 5 and passes this component along
                            // with the check.
                            dialog.checkPassword(5, component, null);
                        }
                    });

                } else if (isChannelPageFlipKeyboard(button.getChannelPort(), button.getChannelCode())) {
                    // Keyboard and keypad requests are sent as a broadcast with the @AKB or @AKP
                    // command and an empty prompt and text.
                    Intent intent = new Intent();
                    intent.setAction("com.weltero.BRADCAST_KEYBOARDDIALOG");
                    intent.putExtra("cmd", "@AKB");
                    intent.putExtra("prompt", "");
                    intent.putExtra("text", "");
                    AppContext.getInstance().getContext().sendBroadcast(intent);
                } else if (isChannelPageFlipKeypad(button.getChannelPort(), button.getChannelCode())) {
                    Intent intent = new Intent();
                    intent.setAction("com.weltero.BRADCAST_KEYBOARDDIALOG");
                    intent.putExtra("cmd", "@AKP");
                    intent.putExtra("prompt", "");
                    intent.putExtra("text", "");
                    AppContext.getInstance().getContext().sendBroadcast(intent);
                }
            }
        }        

    }
    
    /**
     * Sends channel on at touch down and channel off at touch up
     * or cancel.
     * 
     * <p> Only if the Button channel port is positive
     * <p> and the Button channel code is set
     * 
     * @param event The event to handle
     */
    protected void handleFeedback(TouchEvent event) {
        // Channel feedback needs a positive port and a non-null code; port 0 buttons never send
        // channel on or off here.
        if (button.getChannelPort() != null && button.getChannelPort() > 0 && button.getChannelCode() != null) {            
            short port = button.getChannelPort();
            short code = button.getChannelCode();
            // Down sends channel on; up and cancel both send channel off, so a cancelled touch
            // does not leave the channel on.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                try {    
                    byte[] pkg = NetLinxNetworkManager.getInstance().getPackageFactory().createChannelOn(port, code);
                    NetLinxNetworkManager.getInstance().sendPackage(pkg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                try {    
                    byte[] pkg = NetLinxNetworkManager.getInstance().getPackageFactory().createChannelOff(port, code);
                    NetLinxNetworkManager.getInstance().sendPackage(pkg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Sends the button's command strings and then its string strings for one press.
     */
    protected void handleCommandString() {        
        ArrayList<String> cmds = button.getCommandsString();
        Short port = button.getCommandPort();
        // Commands are sent only when both the list and the command port exist.
        if (cmds != null && port != null) {
            for (String cmd : cmds) {
                // Port 0 commands are handled inside the app as events with address port 1; any
                // other port value sends the command to the master.
                if (port == 0) {
                    Event e = EventFactory.createEvent(cmd);
                    // Commands that EventFactory cannot turn into an event are skipped.
                    if (e != null) {
                        e.setAddressPort((short)1);
                        EventDispatcher.getInstance().dispatchEvent(e);
                    }
                } else {                    
                    byte[] pkg = NetLinxNetworkManager.getInstance().getPackageFactory().createCommand(port, cmd);
                    NetLinxNetworkManager.getInstance().sendPackage(pkg);
                }
            }
        }
        port = button.getStringPort();
        // Strings need a positive port; port 0 or null sends none.
        if (port != null && port > 0) {
            ArrayList<String> strings = button.getStringString();
            if (strings != null) {
                for (String str : strings) {
                    byte[] pkg = NetLinxNetworkManager.getInstance().getPackageFactory().createString(port, str);
                    NetLinxNetworkManager.getInstance().sendPackage(pkg);
                }
            }
        }
    }

    /**
     * Channel codes on port 0 starting from 31 (0x1F) to 35 (0x23) can be used with 
     * prompt password
     * 
     * @param channelPort current channel port
     * @param channelCode current channel code
     * @return true if channelPort and channelCode has password protection
     */
    public static boolean isChannelPasswordsSet(short channelPort, short channelCode) {
        // True only for port 0 with a code between the Password1 and Password5 set constants, both
        // ends included.
        return channelPort == Port0Manager.PORT_0 && channelCode >= Port0Manager.CP_Password1_Set && channelCode <= Port0Manager.CP_Password5_Set;
    }
    
    /**
     * Check for protected setup request.
     * 
     * @param channelPort current channel port
     * @param channelCode current channel code
     * @return true if channel port equal to 0 and channel code equal to 77 (0x4D)
     */
    public static boolean isChannelPageFlipProtectedSetup(short channelPort, short channelCode) {
        return channelPort == Port0Manager.PORT_0 && channelCode == Port0Manager.CP_PageFlip_ProtectedSetup;
    }

    /**
     * Check for keyboard request.
     * 
     * @param channelPort current channel port
     * @param channelCode current channel code
     * @return true if channel port equal to 0 and channel code equal to 74 (0x4A)
     */
    public static boolean isChannelPageFlipKeyboard(short channelPort, short channelCode) {
        return channelPort == Port0Manager.PORT_0 && channelCode == Port0Manager.CP_PageFlip_Keyboard;
    }

    /**
     * Check for keypad request.
     * 
     * @param channelPort current channel port
     * @param channelCode current channel code
     * @return true if channel port equal to 0 and channel code equal to 75 (0x4B)
     */
    public static boolean isChannelPageFlipKeypad(short channelPort, short channelCode) {
        return channelPort == Port0Manager.PORT_0 && channelCode == Port0Manager.CP_PageFlip_Keypad;
    }
    
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // All touches go through TouchEventManager, and final keeps subclasses from bypassing it.
        return TouchEventManager.getInstance().onTouchEvent(event, this);
    }
    
    /**
     * 
     * All directives in this method are executed only if
     * the button is not disabled.
     * 
     */
    @Override
    public boolean onTouchEventContinue(TouchEvent event, boolean isCache) {
        
        // A disabled button handles nothing but still returns true, so the touch counts as
        // consumed either way.
        if (!button.isDisabled()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Log.i("AB", "must be page flip");
                    // Only touch down reaches handlePageFlip; other actions need no work here.
                    handlePageFlip(event);
                    break;
            }
        }
        return true;
    }
    
    protected String prepareText(String text) {
        // Default returns the text unchanged; subclasses override it to format or replace state
        // text before drawing.
        return text;
    }

    protected void invalidateStates() {
        
        // Clearing the painted flag of every state makes the next drawCurrentState repaint from
        // scratch.
        for (State state : getStates()) {
            state.setPainted(false);
        }
    }
    
    protected void removeStatesBitmap() {
        
        // Drops the cached bitmap of every state.
        for (State state : getStates()) {
            state.removeStateBitmap();
        }
    } 
   
    /**
     * Re-adds this view to its parent page layout at the button's
     * position and original child index.
     * 
     * @param all if false and the page is a sub page, the position
     * is made relative to the page
     */
    public void moveView(boolean all) {
    	try {        		
    		// Only a PageLayout parent is handled; with no parent or another parent type the view
    		// stays where it is.
    		ViewGroup parent = (ViewGroup)this.getParent();
    		if (parent != null) {
    			if (parent instanceof PageLayout) {
    				// The child index is saved first so the view can go back to the same place in
    				// drawing order.
    				int index = parent.indexOfChild(this);
    				parent.removeView(this);
    				PageLayout parentPageLayout = (PageLayout)parent;
    				Page page = parentPageLayout.getPage();
    				// A sub page uses coordinates relative to itself, so the button's position is
    				// offset by the page origin unless all is true.
    				if (page.isSubPage() && !all) {
    					// Adding with coordinates sets the new layout params; the view is then
    					// removed and re-added at the saved index, and addView(view, index) keeps
    					// those params.
    					parentPageLayout.addView(this, button.getX() - page.getX(), button.getY()- page.getY(), button.getWidth(), button.getHeight());
    					parent.removeView(this);
    					parentPageLayout.addView(this, index);
    				} else {
    					parentPageLayout.addView(this, button.getX(), button.getY(), button.getWidth(), button.getHeight());
    					parent.removeView(this);
    					parentPageLayout.addView(this, index);
    				}
    			}    				
    		}
    		
    		
    	} catch (Exception e) {
    		// Any failure while moving is printed and the view may be left detached.
    		e.printStackTrace();
    	}
    }
    
    public void dispatchLevelEvent(int level) {

        // Builds a level event for this button's level port with a one-code range.
        Event e = new Event();
        e.setCommand(Command.LEVEL_VALUE);
        e.setLevelPort(button.getLevelPort());
        // The code range is an iterator over the single level code.
        e.setLevelCodeRange(Collections.singletonList(button.getLevelCode()).iterator());
        e.getParams().put("level", level);
        // The level and this component go in as parameters for whoever handles the event.
        e.getParams().put("component", this);
        EventDispatcher.getInstance().dispatchEvent(e);
    	
    }
            
    public abstract void runAnimation(Event animationEvent);
    
    @Override
    public abstract boolean onTouchEvent(TouchEvent event);
    
    /**
     * 
     * @return
     * the button id plus the parent number shifted 16 bit left
     */
    @Override
    public int hashCode() {        
    	// Combines the button id with the parent number shifted 16 bits; e.g. id 5 on parent 2
    	// gives 5 + 131072 = 131077.
    	return button.getId() + (button.getParent() << 16);
    }
    
    @Override
    public boolean equals(Object obj) {
    	// Two components are equal only if they are the same object, which stays consistent with
    	// hashCode.
    	return this == obj;
    }
    
}
