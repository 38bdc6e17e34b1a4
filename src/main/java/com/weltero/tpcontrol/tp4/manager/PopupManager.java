/*
 * Tracks which popup pages are shown on which parent pages, in what stacking order, and drives
 * their show, hide and toggle animations, group exclusivity, shared drag positions and auto-hide
 * timeouts. Show and hide requests resolve names to page controllers, then go through the popup's
 * PopupInfo for that parent, which is created on first use and kept for later calls. Visible state
 * lives in popupsOrder, and listeners and page traces are told when a popup enters or leaves a
 * parent's list. The same class also routes keyboard and password prompts, either to a keyboard
 * popup page or to a built-in KeyboardDialog. It checks entered passwords against stored levels
 * before running a protected button press or showing the action bar.
 */
package com.weltero.tpcontrol.tp4.manager;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.text.TextUtils;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.activities.MainActivity;
import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.action.PopupTimeoutAction;
import com.weltero.tpcontrol.tp4.animation.AnimProps;
import com.weltero.tpcontrol.tp4.animation.HidePopupAnimation;
import com.weltero.tpcontrol.tp4.animation.PopupAnimation;
import com.weltero.tpcontrol.tp4.animation.ShowPopupAnimation;
import com.weltero.tpcontrol.tp4.controller.AbstractButtonController;
import com.weltero.tpcontrol.tp4.controller.PageController;
import com.weltero.tpcontrol.tp4.model.Tp4Project;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.controls.PageModel;
import com.weltero.tpcontrol.tp4.model.listeners.PopupListener;
import com.weltero.tpcontrol.tp4.model.utils.ModelsHelper;
import com.weltero.tpcontrol.tp4.view.Tp4Layout;
import com.weltero.tpcontrol.utils.ActivityUtils;
import com.weltero.tpcontrol.utils.Logger;
import com.weltero.tpcontrol.view.dialogs.KeyboardDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class PopupManager implements UIDependantManager, KeyboardDialog.DialogListener {


    /**
     * Per (parent page, popup) state: the current show or hide animation, its clip and drag
     * properties, and the runnable posted for auto-hide. The constructor clips to the popup's full
     * width and height and puts the drag position at the model's x and y.
     */
    public class PopupInfo {
        public final PageController controller;
        public final int parentPageId;
        public final AnimProps animProps;
        public PopupAnimation animation;
        public Runnable popupTimeoutAction;

        public PopupInfo(PageController controller, int parentId, PopupManager popupManager) {
            this.controller = controller;
            this.parentPageId = parentId;
            animProps = new AnimProps();
            animation = new ShowPopupAnimation(this, PopupManager.this);
            popupTimeoutAction = new PopupTimeoutAction(this, popupManager);
            final BaseModel popup = controller.model;
            animProps.setClipRect(0, 0, popup.getWidth(), popup.getHeight());
            animProps.resetDragPosition(popup.getX(), popup.getY());
        }
    }

    private final Tp4Player tp4Player;
    private Activity activity;

    /**
     * Parent page id to the listeners told when a popup is shown on or hidden from that page.
     */
    private final HashMap<Integer, HashSet<PopupListener>> popupsListeners = new HashMap<>();
    /**
     * Group name to the names of every popup in that group that has been shown at least once.
     * Names are added in showPopup and never removed, so hiding a group only reaches popups
     * already seen.
     */
    private final HashMap<String, HashSet<String>> popupsInGroups = new HashMap<>();
    /**
     * Parent page id to its visible popups in stacking order. The last element is the topmost.
     */
    private final HashMap<Integer, List<PageController>> popupsOrder = new HashMap<>();
    /**
     * Keyed by the parent id in the high 32 bits and the popup id in the low bits, as built in
     * getPopupInfo.
     */
    private final HashMap<Long, PopupInfo> popupsInfoMap = new HashMap<>();
    /**
     * Keyed by the parent page id concatenated with the group name, so each group keeps one drag
     * position per parent page.
     */
    private final HashMap<String, PointF> groupDragPositions = new HashMap<>();
    /**
     * Pending keyboard or password requests, keyed by the keyboard popup page name or by the tag
     * "KeyboardDialog" for the built-in dialog.
     */
    private final HashMap<String, KeyboardData> keyboards = new HashMap<>();

    /**
     * Records what an open keyboard is for. It holds the button whose press waits on a password,
     * or the protected-setup channel code. A negative code means a plain text keyboard with no
     * password check.
     */
    private final class KeyboardData {
        public KeyboardData() {
            this.buttonProtected = null;
            this.protectedSetupChannelCode = -1;
        }

        public KeyboardData(AbstractButtonController buttonProtected, short protectedSetupChannelCode) {
            this.buttonProtected = buttonProtected;
            this.protectedSetupChannelCode = protectedSetupChannelCode;
        }


        public AbstractButtonController buttonProtected = null;
        public short protectedSetupChannelCode = 0;

        /**
         * The no-argument constructor stores -1, so plain keyboards from showKeyboard report
         * false. showPopupPassword stores 0, so button-password requests report true.
         */
        public boolean isPasswordProtection() {
            return protectedSetupChannelCode >= 0;

        }

    }


    /**
     * Guards start so power-up popups are shown only once per start and stop cycle.
     */
    private boolean isRunning;

    public PopupManager(Tp4Player player) {
        tp4Player = player;
    }

    @Override
    public void start(Context context) {
        // A repeated start while running does nothing. stop only clears this flag and leaves shown
        // popups and their state in place.
        if (!isRunning) {
            isRunning = true;
            Tp4Project tp4Project = tp4Player.tp4Project;
            if (!tp4Project.powerUpPopups.isEmpty()) {
                for (String popupName : tp4Project.powerUpPopups) {
                    showPopup(popupName);
                }
            }
        }
    }

    @Override
    public void attachUi(Tp4Layout tp4Layout, MainActivity mainActivity) {
        // The activity is needed only to show the keyboard dialog and the action bar. Popup
        // bookkeeping works without it.
        activity = mainActivity;
    }

    @Override
    public void detachUi() {
        activity = null;
    }

    @Override
    public void stop() {
        if (isRunning) {
            isRunning = false;
        }
    }

    /**
     * @param pageModel returns the list of the popup that are shown on the same page given
     * @return list with popup for the page, otherwise an empty list
     */
    public List<PageController> getPopupsOnPage(PageModel pageModel) {
        // Returns a copy, so callers can hide popups while iterating it. Order is bottom to top. A
        // page with no entry gets an immutable empty list.
        final List<PageController> popups = popupsOrder.get(pageModel.getId());
        return popups == null
                ? Collections.<PageController>emptyList()
                : new ArrayList<>(popups);
    }

    public void hideAllPopups() {
        // Only the lists are changed during this loop, never the map's keys. Each list is copied
        // because hiding off the current page removes entries from it.
        for (Integer pageModel : popupsOrder.keySet()) {
            final List<PageController> popups = popupsOrder.get(pageModel);
            if (popups != null) {
                List<PageController> popupsCopy = new ArrayList<>(popups);
                for (PageController popup : popupsCopy) {
                    hidePopup(popup, pageModel);
                }
            }

        }
    }

    /**
     * hides the popup with animation if current page matches parent page
     *
     * @param popup        to hide
     * @param parentPageId parent id - to hide on
     */
    final public void hidePopup(PageController popup, int parentPageId) {
        // Does nothing unless the popup is in the parent's visible list.
        if (popup != null) {
            final List<PageController> popups = popupsOrder.get(parentPageId);
            if (popups != null && popups.contains(popup)) {
                Logger.v("Popup flip hide: %s", popup.model.getName());
                // On the current page the popup is animated out. On any other page it cannot be
                // seen, so it is removed at once.
                if (tp4Player.pagingManager.getCurrentPage().model.getId() == parentPageId) {
                    final PopupInfo popupInfo = getPopupInfo(popup, parentPageId);
                    final PopupAnimation animation = popupInfo.animation;
                    // Acts only while the current animation leads to a visible popup and has
                    // started. A finished show gets a fresh HidePopupAnimation, while a running
                    // show is reversed midway. A popup already hiding is left alone.
                    if (animation.willPopupBeVisible() && animation.isStarted()) {
                        if (animation.isEnded()) {
                            PopupAnimation hideAnimation = new HidePopupAnimation(popupInfo, this);
                            popupInfo.animation = hideAnimation;
                            hideAnimation.play();
                        } else {
                            animation.reverse();
                        }
                    }
                } else {
                    hideImmediatelyPopupOnPage(popup, parentPageId);
                }
            }
        }
    }

    /**
     * hideModelPopupsOn hides all modal popups from given page
     *
     * @param pageController parent page
     */
    public void hideModelPopupsOn(PageController pageController) {
        // Only popups whose model is modal are hidden. Other popups on the page stay.
        if (pageController != null) {
            final int parentPageId = pageController.model.getId();
            final List<PageController> popups = popupsOrder.get(parentPageId);
            if (popups != null && !popups.isEmpty()) {
                // Copied because hidePopup can remove entries from the live list.
                List<PageController> popupsCopy = new ArrayList<>(popups);
                for (PageController popup : popupsCopy) {
                    if (popup.model.isModal()) {
                        hidePopup(popup, parentPageId);
                    }
                }
            }
        }
    }


    /**
     * Creates the info lazily and caches it, so the animation and drag state survive between
     * shows. For example, parentId 3 and popup id 7 give key 3 * 2^32 + 7 = 12884901895.
     */
    public PopupInfo getPopupInfo(PageController popupPageController, int parentId) {
        long key = ((long) parentId << 32) | popupPageController.model.getId();
        PopupInfo info = popupsInfoMap.get(key);
        if (info == null) {
            info = new PopupInfo(popupPageController, parentId, this);
            info.animation = new ShowPopupAnimation(info, this);
            popupsInfoMap.put(key, info);
        }
        return info;
    }

    /**
     * hides all the popups on the page with the given name
     *
     * @param pageControllerName page name to hide on
     */
    final public void hideAllPopupsOnPage(String pageControllerName) {
        // An empty name or a page missing from the project is ignored.
        if (!TextUtils.isEmpty(pageControllerName)) {
            final PageController pageController = tp4Player.getPageController(pageControllerName);
            if (pageController != null) {
                hideAllPopupsOnPage(pageController.model);
            }
        }
    }

    /**
     * hides all the popups on given parent page
     *
     * @param pageModel parent page
     */
    public void hideAllPopupsOnPage(PageModel pageModel) {
        if (pageModel != null) {
            final int parentPageId = pageModel.getId();
            final List<PageController> popups = popupsOrder.get(parentPageId);
            if (popups != null && !popups.isEmpty()) {
                // Copied because hidePopup removes off-page popups from the live list while this
                // loop runs.
                List<PageController> popupsCopy = new ArrayList<>(popups);
                for (PageController popup : popupsCopy) {
                    hidePopup(popup, parentPageId);
                }
            }
        }
    }

    /**
     * hides all the popups from the given group on the given parent page
     *
     * @param group    group name
     * @param parentId parent page id
     */
    private void hideGroupPopup(String group, int parentId) {
        // An unknown group gets an empty set from getGroupPopups, so nothing is hidden. Names with
        // no controller come back null and hidePopup ignores them.
        if (!TextUtils.isEmpty(group)) {
            final HashSet<String> popupSet = getGroupPopups(group);
            for (String name : popupSet) {
                final PageController popup = tp4Player.getPageController(name);
                hidePopup(popup, parentId);
            }
        }
    }

    /**
     * hides all the popups from given group for all pages in stack
     *
     * @param group group name
     */
    public void hideGroupPopup(String group) {
        if (!TextUtils.isEmpty(group)) {
            // Applies to every page in the paging stack, because a group's popups may be shown on
            // more than one parent.
            final Set<PageController> pageControllerList = tp4Player.pagingManager.getPagesInStack();
            for (PageController pageController : pageControllerList) {
                final PageModel model = pageController.model;
                final HashSet<String> popupSet = getGroupPopups(group);
                for (String name : popupSet) {
                    final PageController popup = tp4Player.getPageController(name);
                    hidePopup(popup, model.getId());
                }
            }
        }
    }

    /**
     * Creates and stores an empty set for a new group, so showPopup can add names to the returned
     * set directly.
     */
    private HashSet<String> getGroupPopups(String group) {
        HashSet<String> popupsSet = popupsInGroups.get(group);
        if (popupsSet == null) {
            popupsSet = new HashSet<>();
            popupsInGroups.put(group, popupsSet);
        }
        return popupsSet;
    }

    /**
     * hides the popup by given name on the current page
     *
     * @param popupName popup name
     */
    public void hidePopup(String popupName) {
        // The current page's name is passed on. The named overload then resolves it back, and a
        // grouped popup hides its whole group.
        hidePopup(tp4Player.pagingManager.getCurrentPage().model.getName(), popupName);
    }

    /**
     * removes popup from the list of the popups on the parent page and hides it without animation
     *
     * @param popupPageController popup page controller
     * @param parentModelId       parent id
     */
    public void hideImmediatelyPopupOnPage(PageController popupPageController, int parentModelId) {
        if (popupPageController != null) {
            final PageModel popup = popupPageController.model;
            final List<PageController> popupsOnParentPage = popupsOrder.get(parentModelId);
            // Listeners, reset and tracing run only when the popup was actually in the list, so
            // hiding an already hidden popup has no side effects.
            if (popupsOnParentPage != null && popupsOnParentPage.remove(popupPageController)) {
                Logger.v("Popup flip imm hide: %s", popupPageController.model.getName());
                final HashSet<PopupListener> listeners = popupsListeners.get(parentModelId);
                if (listeners != null) {
                    for (PopupListener listener : listeners) {
                        listener.onPopupHide(popupPageController);
                    }
                }
                PopupInfo popupInfo = getPopupInfo(popupPageController, parentModelId);
                if (popupInfo != null) {
                    // With reset-position set, the next show starts from the model's x and y again
                    // rather than where it was dragged.
                    if (popup.isResetPos()) {
                        popupInfo.animProps.resetDragPosition(popup.getX(), popup.getY());
                    }
                    popupInfo.animation.cancelAndHide();
                }
                // Only sent when tracing is on and the parent page still resolves. The trace has
                // the form "@PPF-popupName;parentName".
                PagingManager pagingManager = tp4Player.pagingManager;
                if (pagingManager.isTracing()) {
                    PageController parentPage = tp4Player.getPageController(parentModelId);
                    if (parentPage != null) {
                        String pageTrace = "@PPF-" + popup.getName() + ';' + parentPage.model.getName();
                        pagingManager.sendPageTrace(pageTrace);
                    }
                }
            }
        }
    }

    /**
     * hides popup (or its whole group) with given name on given page
     *
     * @param pageControllerName where the popup is shown
     * @param popupName          popup name
     */
    final public void hidePopup(String pageControllerName, String popupName) {
        // Resolves the popup first. An unknown popup name does nothing, even if the page name is
        // valid.
        final PageController popupPageController = tp4Player.getPageController(popupName);
        if (popupPageController != null) {
            final String group = popupPageController.model.getGroup();
            PageModel pageModel;
            // An empty page name means the current page. A named page that cannot be found ends
            // the call.
            if (TextUtils.isEmpty(pageControllerName)) {
                pageModel = tp4Player.pagingManager.getCurrentPage().model;
            } else {
                final PageController pageController = tp4Player.getPageController(pageControllerName);
                if (pageController == null) {
                    return;
                }
                pageModel = pageController.model;
            }
            // A grouped popup hides every shown member of its group on that page, not only itself.
            if (TextUtils.isEmpty(group)) {
                hidePopup(popupPageController, pageModel.getId());
            } else {
                hideGroupPopup(group, pageModel.getId());
            }
        }
    }

    /**
     * @param pageModel     display on it
     * @param popupListener listener to notify about popups shown or hidden on the page
     */
    public void addPopupListener(PageModel pageModel, PopupListener popupListener) {
        // Null page or listener is ignored. HashSet makes adding the same listener twice a no-op.
        if (pageModel != null && popupListener != null) {
            int pageId = pageModel.getId();
            HashSet<PopupListener> listeners = popupsListeners.get(pageId);
            if (listeners == null) {
                listeners = new HashSet<>();
                popupsListeners.put(pageId, listeners);
            }
            listeners.add(popupListener);
        }
    }

    public void removePopupListener(PageModel pageModel, PopupListener popupListener) {
        if (pageModel != null && popupListener != null) {
            int pageId = pageModel.getId();
            HashSet<PopupListener> listeners = popupsListeners.get(pageId);
            if (listeners != null) {
                listeners.remove(popupListener);
                // Drops the empty set so pages with no listeners leave no entry behind.
                if (listeners.isEmpty()) {
                    popupsListeners.remove(pageId);
                }
            }
        }
    }

    /**
     * save drag position of the group on given popup animProps
     *
     * @param popupInfo - info
     */
    public void saveDragPosition(PopupInfo popupInfo) {
        // Only grouped popups store a position. It is read back in showPopup only when the model's
        // draggable group is non-zero.
        PageModel model = popupInfo.controller.model;
        String group = model.getGroup();
        if (!TextUtils.isEmpty(group)) {
            // For example, parent id 12 and group "nav" give the key "12nav".
            String key = popupInfo.parentPageId + group;
            PointF savedPosition = groupDragPositions.get(key);
            if (savedPosition == null) {
                savedPosition = new PointF();
                groupDragPositions.put(key, savedPosition);
            }
            // The value is copied into a PointF owned by the map, so later drags do not change the
            // stored point until this is called again.
            savedPosition.set(popupInfo.animProps.dragPosition);
        }
    }


    /**
     * Set when the dialog is shown and cleared in onDialogDismissed. While true, a new request
     * updates the open dialog instead of showing it again.
     */
    private boolean keyboardDialogShowing;

    private void showKeyboardDialog(Bundle fromCmd) {
        // A request while the dialog is up only merges its arguments and refreshes the dialog, and
        // only if the dialog is resumed. Otherwise the request is dropped.
        if (keyboardDialogShowing) {
            if (keyboardDialog.isResumed()) {
                if (fromCmd != null) {
                    Bundle bundle = keyboardDialog.getArguments();
                    if (bundle != null) {
                        bundle.putAll(fromCmd);
                    }
                }
                keyboardDialog.update(null);
            }
        } else {
            // One dialog instance is created on first use and reused. Its argument bundle is
            // merged into rather than replaced when it already exists.
            if (keyboardDialog == null) {
                keyboardDialog = new KeyboardDialog(this);
            }
            if (fromCmd != null) {
                Bundle bundle = keyboardDialog.getArguments();
                if (bundle != null) {
                    bundle.putAll(fromCmd);
                } else {
                    keyboardDialog.setArguments(fromCmd);
                }
            }
            // Without an attached activity the flag stays clear and nothing is shown.
            if (activity != null) {
                keyboardDialogShowing = true;
                FragmentManager fm = activity.getFragmentManager();
                keyboardDialog.show(fm, "KeyboardDialog");
            }
        }
    }

    /**
     * Created lazily by showKeyboardDialog and also dismissed from showKeyboard.
     */
    private KeyboardDialog keyboardDialog = null;

    /**
     * Each address is turned into a port-0 code by createPortCode and looked up in the project's
     * button map. Addresses with no buttons are skipped.
     */
    private void setTextPrompt(String text, String title) {
        // The title goes to the buttons on port 0 addresses 6 and 7, and the text to addresses 5
        // and 4.
        Integer toFind = ModelsHelper.createPortCode((short) 0, PortCodeConstants.ADDRESS_CODE_TEXT_AREA_PROMPT_SINGLE_LINE);
        ArrayList<ButtonModel> models = tp4Player.tp4Project.buttonModels.get(toFind);
        if (models != null) {
            for (ButtonModel button : models) {
                button.setText(title);
            }
        }
        toFind = ModelsHelper.createPortCode((short) 0, PortCodeConstants.ADDRESS_CODE_TEXT_AREA_PROMPT_MULTI_LINE);
        models = tp4Player.tp4Project.buttonModels.get(toFind);
        if (models != null) {
            for (ButtonModel button : models) {
                button.setText(title);
            }
        }
        toFind = ModelsHelper.createPortCode((short) 0, PortCodeConstants.ADDRESS_CODE_TEXT_AREA_MULTI_LINE);
        models = tp4Player.tp4Project.buttonModels.get(toFind);
        if (models != null) {
            for (ButtonModel button : models) {
                button.setText(text);
            }
        }
        toFind = ModelsHelper.createPortCode((short) 0, PortCodeConstants.ADDRESS_CODE_TEXT_AREA_SINGLE_LINE);
        models = tp4Player.tp4Project.buttonModels.get(toFind);
        if (models != null) {
            for (ButtonModel button : models) {
                button.setText(text);
            }
        }
    }

    public void showKeyboard(Bundle fromCmd) {
        // A command naming a keyboard popup that exists in the project shows that popup on the
        // current page. A close command tears down open keyboards. Every other command, including
        // one naming a missing popup, falls through to the built-in dialog.
        final String popup = KeyboardDialog.popupNameForCommand(fromCmd);
        if (popup != null) {
            final PageController pageController = tp4Player.getPageController(popup);
            if (pageController != null) {
                if (fromCmd != null) {
                    setTextPrompt(fromCmd.getString("text"), fromCmd.getString("title"));
                }
                showPopup(pageController, tp4Player.pagingManager.getCurrentPage().model.getId());
                // Registered with the plain constructor, so isPasswordProtection reports false for
                // this keyboard.
                keyboards.put(popup, new KeyboardData());
                return;
            }
        } else if (KeyboardDialog.isCloseDialogCommand(fromCmd)) {
            // The keys are copied because entries are removed while iterating. The built-in dialog
            // is dismissed, but its entry is left in the map.
            Set<String> keys = new HashSet<>(keyboards.keySet());
            for (String p : keys) {
                if (p.equals("KeyboardDialog")) {
                    keyboardDialog.dismiss();
                } else {
                    final KeyboardData keyboardData = keyboards.get(p);
                    if (keyboardData != null) {
                        hidePopup(p);
                        keyboards.remove(p);
                    }
                }
            }
            return;
        }
        // The entry is plain, not password-protected. A button password uses showPopupPassword
        // instead.
        keyboards.put("KeyboardDialog", new KeyboardData());
        showKeyboardDialog(fromCmd);
    }

    final public void showPopupPassword(AbstractButtonController sender) {
        if (sender != null) {
            // Получаем уровень защиты для кнопки
            int password = sender.getButtonModel().getPasswordProtection();
            // Only levels 1 to 5 ask for a password. Other values leave the button unprotected
            // here and nothing is shown.
            if (1 <= password && password <= 5) {
                String tag = "KeyboardDialog";
                // A project page named "_keyboardPrivate" takes priority over the built-in dialog.
                // The tag then becomes that page's name, so checkPasswordProtection can find the
                // entry later.
                PageController protectedPage = tp4Player.getPageController("_keyboardPrivate");
                if (protectedPage != null) {
                    //Открываем всплывающее окно для ввода пароля
                    tag = protectedPage.model.getName();
                    showPopup(protectedPage, tp4Player.pagingManager.getCurrentPage().model.getId());
                } else {
                    showKeyboardDialog(KeyboardDialog.createBundle(password, (short) 0, null, null, null));
                }
                // Stores the sender with channel code 0. The later password check then reads the
                // level from the sender's model and runs its press logic on success.
                keyboards.put(tag, new KeyboardData(sender, (short) 0));
            }
        }
    }

    final public void showPopupForProtectedSetup(short channel) {
        // Password-set and protected-setup channels open a password keyboard with the channel code
        // recorded. The plain setup channel shows the action bar at once. Any other channel does
        // nothing.
        switch (channel) {
            case PortCodeConstants.CHANNEL_CODE_PASSWORD1_SET:
            case PortCodeConstants.CHANNEL_CODE_PASSWORD2_SET:
            case PortCodeConstants.CHANNEL_CODE_PASSWORD3_SET:
            case PortCodeConstants.CHANNEL_CODE_PASSWORD4_SET:
            case PortCodeConstants.CHANNEL_CODE_PASSWORD5_SET:
                // 77 - button 5 protected
            case PortCodeConstants.CHANNEL_CODE_PageFlip_ProtectedSetup: {
                String tag = "KeyboardDialog";
                PageController protectedPage = tp4Player.getPageController("_keyboardPrivate");
                if (protectedPage != null) {
                    //Открываем всплывающее окно для ввода пароля
                    tag = protectedPage.model.getName();
                    showPopup(protectedPage, tp4Player.pagingManager.getCurrentPage().model.getId());
                } else {
                    showKeyboardDialog(KeyboardDialog.createBundle(0, channel, null, null, null));
                }
                // The button is null because the result is handled by channel code in
                // checkPasswordProtection or onDialogDismissed.
                keyboards.put(tag, new KeyboardData(null, channel));
            }
            break;

            case PortCodeConstants.CHANNEL_CODE_PageFlip_Setup: {
                if (activity != null) {
                    ActivityUtils.showActionBar(activity);
                }
            }
        }
    }

    /**
     * Looks up the keyboard entry by the popup page's name. A page with no entry, or a plain entry
     * with code -1, reports false.
     */
    public boolean isPasswordProtection(PageController privatePageController) {
        boolean result = false;
        if (privatePageController != null) {
            String model = privatePageController.model.getName();
            KeyboardData data = keyboards.get(model);
            if (data != null && data.isPasswordProtection()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * @param password              incoming from user
     * @param privatePageController page controller
     * @return true if the page is registered as a password keyboard
     */
    public boolean checkPasswordProtection(String password, PageController privatePageController) {
        // Each entry is handled by its channel code. A password-set code stores the text into slot
        // 1 + (code − CHANNEL_CODE_PASSWORD1_SET), so CHANNEL_CODE_PASSWORD1_SET itself maps to
        // slot 1.
        boolean result = false;
        if (privatePageController != null) {
            String model = privatePageController.model.getName();
            KeyboardData keyboardData = keyboards.get(model);
            if (keyboardData != null) {
                // Protected setup is checked against password level 5. Any code that matches none
                // of the listed constants, such as the 0 stored by showPopupPassword, checks the
                // sender button's own level. A wrong password leaves the entry in place so the
                // user can try again.
                switch (keyboardData.protectedSetupChannelCode) {
                    case PortCodeConstants.CHANNEL_CODE_PASSWORD1_SET:
                    case PortCodeConstants.CHANNEL_CODE_PASSWORD2_SET:
                    case PortCodeConstants.CHANNEL_CODE_PASSWORD3_SET:
                    case PortCodeConstants.CHANNEL_CODE_PASSWORD4_SET:
                    case PortCodeConstants.CHANNEL_CODE_PASSWORD5_SET: {
                        Application.getPreferences().setPassword(1 + (keyboardData.protectedSetupChannelCode - PortCodeConstants.CHANNEL_CODE_PASSWORD1_SET), password);
                        keyboards.remove(model);
                    }
                    break;
                    case PortCodeConstants.CHANNEL_CODE_PageFlip_ProtectedSetup:
                        if (Application.getPreferences().isCorrectPassword(5, password)) {
                            keyboards.remove(model);
                            if (activity != null) {
                                ActivityUtils.showActionBar(activity);
                            }
                        }
                        break;
                    default:
                        if (keyboardData.buttonProtected != null && Application.getPreferences()
                                .isCorrectPassword(keyboardData.buttonProtected.getButtonModel().getPasswordProtection(), password)) {
                            // Запускаем обработчик нажатия кнопок
                            keyboardData.buttonProtected.handlePressLogic();
                            keyboards.remove(model);
                        }
                        break;
                }
            }
            // Uses the entry fetched before the switch, so the result stays true even after a
            // correct password removed it. The result says the page was a password keyboard, not
            // that the password matched.
            if (keyboardData != null && keyboardData.isPasswordProtection()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * @param popupName name of the popup to show on the current page
     */
    public void showPopup(String popupName) {
        // An unknown popup name resolves to null, and the private showPopup ignores it.
        showPopup(tp4Player.getPageController(popupName), tp4Player.pagingManager.getCurrentPage().model.getId());
    }

    /**
     * @param pageControllerName name of the page
     * @param popupName          popup name to show
     */
    final public void showPopup(String pageControllerName, String popupName) {
        PageModel pageModel;
        // An empty page name means the current page. A page missing from the project is logged and
        // the call ends.
        if (TextUtils.isEmpty(pageControllerName)) {
            pageModel = tp4Player.pagingManager.getCurrentPage().model;
        } else {
            final PageController pageController = tp4Player.getPageController(pageControllerName);
            if (pageController == null) {
                Logger.d(pageControllerName + " - page no in the project");
                return;
            } else {
                pageModel = pageController.model;
            }
        }
        if (pageModel != null) {
            showPopup(tp4Player.getPageController(popupName), pageModel.getId());
        } else {
            Logger.d(pageControllerName + ';' + popupName + " - null model");
        }
    }

    final public void togglePopup(String popupName) {
        if (!TextUtils.isEmpty(popupName)) {
            // Always acts relative to the current page. An empty name is ignored.
            togglePopup(tp4Player.getPageController(popupName), tp4Player.pagingManager.getCurrentPage().model.getId());
        }
    }

    /**
     * show/hide popup depending on the state of its animation
     *
     * @param popup        popup to toggle
     * @param parentPageId parent page id
     */
    private void togglePopup(PageController popup, int parentPageId) {
        if (popup != null) {
            // A started animation is flipped to the opposite state. An animation that has not
            // started and would leave the popup visible is the first show. One that has not
            // started and would leave it hidden is left as is.
            final PopupInfo popupInfo = getPopupInfo(popup, parentPageId);
            PopupAnimation animation = popupInfo.animation;
            if (animation.isStarted()) {
                if (animation.willPopupBeVisible()) {
                    hidePopup(popup, parentPageId);
                } else {
                    showPopup(popup, parentPageId);
                }
            } else {
                if (animation.willPopupBeVisible()) {
                    showPopup(popup, parentPageId);
                }
            }
        }
    }

    /**
     * showPopup display popup page
     *
     * @param popupPageController that must be shown
     * @param parentPageModelId   id of the parent page
     */
    private void showPopup(PageController popupPageController, int parentPageModelId) {
        if (popupPageController != null) {
            // Controllers whose model is not a popup are ignored.
            if (popupPageController.model.isPopup()) {
                Logger.v("Popup flip show: %s", popupPageController.model.getName());
                PopupInfo popupInfo = getPopupInfo(popupPageController, parentPageModelId);
                final String group = popupPageController.model.getGroup();
                // Showing a grouped popup first hides every other shown member of its group on the
                // same parent. It then records this popup as a member.
                if (!TextUtils.isEmpty(group)) {
                    HashSet<String> popupSet = getGroupPopups(group);
                    final String name = popupPageController.model.getName();
                    for (String val : popupSet) {
                        if (!name.equals(val)) {
                            final PageController pageController = tp4Player.getPageController(val);
                            hidePopup(pageController, parentPageModelId);
                        }
                    }
                    popupSet.add(name);
                    // Reuses the position saved by saveDragPosition, so grouped draggable popups
                    // appear where the last member was left on this parent page.
                    if (popupPageController.model.getDraggableGroup() != 0) {
                        String key = parentPageModelId + group;
                        PointF savedPosition = groupDragPositions.get(key);
                        if (savedPosition != null) {
                            AnimProps props = popupInfo.animProps;
                            props.dragPosition.set(savedPosition);
                        }
                    }
                }
                // Brings the popup to the top of the stacking list before its animation is chosen.
                showImmediatelyPopupOnPage(popupPageController, parentPageModelId);
                PopupAnimation animation = popupInfo.animation;
                // If a show animation is current, it is started if it has not run yet. If it has
                // already finished, showing again restarts the auto-hide countdown.
                if (animation.willPopupBeVisible()) {
                    if (!animation.isStarted()) {
                        animation.play();
                    }
                    if (animation.isEnded()) {
                        scheduleTimeout(popupInfo);
                    }
                } else {
                    // If a hide animation is current, a finished one is replaced with a new
                    // ShowPopupAnimation and a running one is reversed. A hide animation that
                    // never started is left alone.
                    if (animation.isStarted()) {
                        if (animation.isEnded()) {
                            animation = new ShowPopupAnimation(popupInfo, this);
                            popupInfo.animation = animation;
                            animation.play();
                        } else {
                            animation.reverse();
                        }
                    }
                }
            }
        }
    }

    /**
     * puts the popup on top of the popups of the parent page
     *
     * @param popupPageController popup to show
     * @param parentModelId       of the parent page
     */
    public void showImmediatelyPopupOnPage(PageController popupPageController, int parentModelId) {
        if (popupPageController != null) {
            boolean shown = false;
            // A popup already in the list is moved to the end, so it becomes topmost. For example,
            // with [A, B], showing B finds index 1 = size − 1 and sends no trace, while showing A
            // gives [B, A] and sends a trace.
            List<PageController> popupsOnParentPage = popupsOrder.get(parentModelId);
            if (popupsOnParentPage == null) {
                popupsOnParentPage = new ArrayList<>();
                popupsOrder.put(parentModelId, popupsOnParentPage);
            } else {
                int index = popupsOnParentPage.indexOf(popupPageController);
                if (index != -1) {
                    // already shown if it is at the top of z level
                    shown = index == popupsOnParentPage.size() - 1;
                    popupsOnParentPage.remove(popupPageController);
                }
            }
            popupsOnParentPage.add(popupPageController);
            // Listeners are told on every call, even when the popup was already on top.
            final HashSet<PopupListener> listeners = popupsListeners.get(parentModelId);
            if (listeners != null) {
                for (PopupListener listener : listeners) {
                    listener.onPopupShow(popupPageController);
                }
            }
            PagingManager pagingManager = tp4Player.pagingManager;
            if (pagingManager.isTracing() && !shown) {
                PageController parentPage = tp4Player.getPageController(parentModelId);
                if (parentPage != null) {
                    String pageTrace = "@PPN-" + popupPageController.model.getName() + ';' + parentPage.model.getName();
                    pagingManager.sendPageTrace(pageTrace);
                }
            }
        }
    }

    /**
     * The model's timeout is in tenths of a second: 30 gives 3000 ms. Zero or negative values
     * schedule nothing.
     */
    public void scheduleTimeout(PopupInfo popupInfo) {
        int popupTimeout = popupInfo.controller.model.getTimeout();
        int delayMs = popupTimeout * 100;
        if (delayMs > 0) {
            // Any pending timeout is removed first, so at most one is queued per popup at a time.
            cancelTimeout(popupInfo);
            tp4Player.uiHandler.postDelayed(popupInfo.popupTimeoutAction, delayMs);
        }
    }

    public void cancelTimeout(PopupInfo popupInfo) {
        Runnable popupTimeoutAction = popupInfo.popupTimeoutAction;
        // Handler.removeCallbacks has no effect if nothing is pending.
        tp4Player.uiHandler.removeCallbacks(popupTimeoutAction);
    }

    public void togglePopup(String pageControllerName, String popupName) {
        PageModel pageModel;
        // An empty page name means the current page. A page missing from the project ends the
        // call.
        if (TextUtils.isEmpty(pageControllerName)) {
            pageModel = tp4Player.pagingManager.getCurrentPage().model;
        } else {
            final PageController pageController = tp4Player.getPageController(pageControllerName);
            if (pageController == null) {
                return;
            }
            pageModel = pageController.model;
        }
        togglePopup(tp4Player.getPageController(popupName), pageModel.getId());
    }

    @Override
    public void onDialogDismissed(boolean isDone, int buttonCode, short channel, String value, String prompt, KeyboardDialog.SIP_SETTING sip_setting) {

        // passwords typed by the user are not written to the log
        boolean isSecret = buttonCode != 0 || channel != 0 || sip_setting == KeyboardDialog.SIP_SETTING.PASSWORD;
        Logger.i("isDone=%b,passwordProtected=%d,passwordChannel=%d,text=%s,string=%s", isDone, buttonCode, channel,
                isSecret ? "***" : value, prompt);
        // Cleared before anything else, so a later request shows the dialog again instead of
        // trying to update a closed one.
        keyboardDialogShowing = false;
        // A SIP setting is saved to preferences and echoed through the command executor as
        // "^TXT-address,0,value" only when the dialog finished with done. A cancelled SIP edit
        // changes nothing.
        if (sip_setting != KeyboardDialog.SIP_SETTING.NONE) {
            if (isDone) {
                String address = null;
                if (sip_setting == KeyboardDialog.SIP_SETTING.USER_NAME) {
                    address = Short.valueOf(PortCodeConstants.ADDRESS_CODE_SIP_USER_NAME).toString();
                    Application.getPreferences().setSipUserNameAddressCode(value);
                } else if (sip_setting == KeyboardDialog.SIP_SETTING.PASSWORD) {
                    address = Short.valueOf(PortCodeConstants.ADDRESS_CODE_SIP_PASSWORD).toString();
                    Application.getPreferences().setSipPasswordAddressCode(value);
                } else if (sip_setting == KeyboardDialog.SIP_SETTING.LOCAL_DOMAIN) {
                    address = Short.valueOf(PortCodeConstants.ADDRESS_CODE_SIP_LOCAL_DOMAIN).toString();
                    Application.getPreferences().setSipDomainAddressCode(value);
                } else if (sip_setting == KeyboardDialog.SIP_SETTING.PROXY_ADDRESS) {
                    address = Short.valueOf(PortCodeConstants.ADDRESS_CODE_SIP_PROXY_ADDRESS).toString();
                    Application.getPreferences().setSipProxyAddressCode(value);
                } else if (sip_setting == KeyboardDialog.SIP_SETTING.STUN_SERVER) {
                    address = Short.valueOf(PortCodeConstants.ADDRESS_CODE_SIP_STUN_ADDRESS).toString();
                    Application.getPreferences().setSipStunServerAddressCode(value);
                } else if (sip_setting == KeyboardDialog.SIP_SETTING.PORT_NUMBER) {
                    address = Short.valueOf(PortCodeConstants.ADDRESS_CODE_SIP_PORT_NUMBER).toString();
                    Application.getPreferences().setSipPortAddressCode(value);
                }
                String command = "^TXT-" + address + ',' + 0 + ',' + value;
                tp4Player.commandExecutor.processCommand(command, (short) 0);
                tp4Player.sipStatusManager.enableSaveButton(true);
            }
        } else if (prompt != null) {
            tp4Player.netLinxManager.nlConnection.sendString(PortCodeConstants.DEFAULT_PORT, prompt);
        } else if (isDone) {
            // A button code means a button password. The entry stored by showPopupPassword under
            // "KeyboardDialog" supplies the button, and its press runs only when the value matches
            // level buttonCode. On a mismatch the entry stays.
            if (buttonCode != 0) {
                KeyboardData keyboardData = keyboards.get("KeyboardDialog");
                if (keyboardData != null && keyboardData.buttonProtected != null && Application.getPreferences().isCorrectPassword(buttonCode, value)) {
                    keyboardData.buttonProtected.handlePressLogic();
                    keyboards.remove("KeyboardDialog");
                }
            } else if (channel == PortCodeConstants.CHANNEL_CODE_PageFlip_ProtectedSetup) {
                if (Application.getPreferences().isCorrectPassword(5, value)) {
                    keyboards.remove("KeyboardDialog");
                    if (activity != null) {
                        ActivityUtils.showActionBar(activity);
                    }
                }
            } else if (channel != 0) {
                // 1..5
                Application.getPreferences().setPassword(1 + (channel - PortCodeConstants.CHANNEL_CODE_PASSWORD1_SET), value);
            }
        }
    }

    /**
     * Plan timeout for popup on parent page.
     *
     * @param popup model of the popup page
     */
    public void scheduleTimeout(PageModel popup) {
        // Schedules the timeout on every parent page that currently shows this popup. Models are
        // matched by identity, and the inner loop stops at the first match because a popup appears
        // at most once per list.
        final Set<Integer> stringSet = popupsOrder.keySet();
        for (Integer pageId : stringSet) {
            final List<PageController> pageControllers = popupsOrder.get(pageId);
            if (pageControllers != null) {
                for (PageController popupController : pageControllers) {
                    PageModel model = popupController.model;
                    if (model == popup) {
                        final PopupInfo info = getPopupInfo(popupController, pageId);
                        if (info != null) {
                            scheduleTimeout(info);
                        }
                        break;
                    }
                }
            }
        }
    }
}
