/*
 * Base controller for button models that adds page flips, commands and strings to the common press
 * handling and keeps the model's level value in step with the level manager. A press beeps, shows
 * the password popup if the button is protected, and otherwise runs handlePressFeedback and
 * handlePressLogic. Inside a subpage list the press is posted with a delay, and onRelease either
 * cancels and runs it at once or relies on it having run. The pressPerformed and processActions
 * flags carry state from that delayed press to the matching release.
 */
package com.weltero.tpcontrol.tp4.controller;

import android.text.TextUtils;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.command.CommandExecutor;
import com.weltero.tpcontrol.tp4.manager.BlinkManager;
import com.weltero.tpcontrol.tp4.manager.ChannelManager;
import com.weltero.tpcontrol.tp4.manager.LevelManager;
import com.weltero.tpcontrol.tp4.manager.NetLinxManager;
import com.weltero.tpcontrol.tp4.manager.PagingManager;
import com.weltero.tpcontrol.tp4.manager.PopupManager;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.controls.StateModel;
import com.weltero.tpcontrol.tp4.model.enums.Feedback;
import com.weltero.tpcontrol.tp4.model.info.PageFlip;
import com.weltero.tpcontrol.tp4.view.SubPageListView;
import com.weltero.tpcontrol.utils.Logger;

public abstract class AbstractButtonController extends AbstractController implements ButtonController, LevelManager.LevelChangeListener {

    protected final ChannelManager channelManager;
    protected final PopupManager popupManager;
    protected final PagingManager pagingManager;
    protected final CommandExecutor commandExecutor;
    /**
     * Hides the inherited netLinxManager field; both are assigned tp4Player.netLinxManager, so
     * either one reaches the same connection.
     */
    protected final NetLinxManager netLinxManager;
    protected final BlinkManager blinkManager;

    /**
     * Main level the controller listens to; auxLevelInfo is only read, through getAuxLevelValue.
     */
    protected LevelManager.LevelInfo levelInfo;
    protected final LevelManager.LevelInfo auxLevelInfo;

    private Runnable pressAction;
    /**
     * Set by the delayed press action when it runs, so onRelease knows whether the press still has
     * to happen.
     */
    private boolean pressPerformed;
    /**
     * True when the delayed press went ahead because the list was not scrolling; onRelease runs
     * the base release only then, so a press dropped by scrolling also sends no release.
     */
    private boolean processActions;
    protected ButtonModel buttonModel;

    protected AbstractButtonController(ButtonModel model, Tp4Player tp4Player) {
        super(model, tp4Player);
        this.buttonModel = model;

        channelManager = tp4Player.channelManager;
        popupManager = tp4Player.popupManager;
        pagingManager = tp4Player.pagingManager;
        commandExecutor = tp4Player.commandExecutor;
        netLinxManager = tp4Player.netLinxManager;
        blinkManager = tp4Player.blinkManager;

        levelInfo = tp4Player.levelManager.getLevelInfo(model);
        auxLevelInfo = tp4Player.levelManager.getAuxLevelInfo(model);

        // The direct onLevelChange call seeds the model with the current level instead of leaving
        // it unset until the first change arrives.
        levelInfo.addLevelChangeListener(this);
        onLevelChange(model.getLevelPortCode(), levelInfo.getValue());
    }

    @Override
    public void onLevelChange(Integer levelPortCode, int value) {
        buttonModel.setLevelValue(value);
    }


    @Override
    public final int getAuxLevelValue() {
        return auxLevelInfo.getValue();
    }

    @Override
    public final int getLevelValue() {
        return levelInfo.getValue();
    }


    /**
     * Every point counts as inside; processMotionEvent checks this before pressing, so a subclass
     * overrides it to narrow the hit area.
     */
    @Override
    public boolean isTouchable(float x, float y) {
        return true;
    }

    /**
     * Plays the current state's own sound, if it has one, with beepUser(sound, true), while
     * playStartSound in the base class passes false.
     */
    @Override
    public void playStateSound() {
        StateModel stateModel = buttonModel.getCurrentState();
        String sound = stateModel.getSound();
        if (!TextUtils.isEmpty(sound)) {
            tp4Player.mPlayer.beepUser(sound, true);
        }
    }

    @Override
    public void onMove(float x, float y) {
    }

    @Override
    public void onPress(final float x, final float y) {
        // Inside a subpage list the press is delayed 150 ms so a scroll can cancel it. The delayed
        // path checks the password first, otherwise calls the base onPress, which plays the sound
        // and runs handlePressLogic, but skips handlePressFeedback.
        if (getSubPageListView() != null) {
            // Both flags are reset so that a release arriving before the posted action knows this
            // press has not run yet.
            pressPerformed = false;
            processActions = false;

            //delay press action - makes scrolling easier
            pressAction = new Runnable() {
                @Override
                public void run() {
                    pressPerformed = true;
                    SubPageListView subPageListView = getSubPageListView();
                    // Scrolling is checked when the action runs, not when the finger went down: if
                    // the list began scrolling within the 150 ms, neither this press nor the later
                    // release is processed.
                    processActions = subPageListView == null || !subPageListView.isScrolling();
                    if (processActions) {
                        if (buttonModel.hasPasswordProtection()) {
                            playSound();
                            handlePasswordProtection();
                        } else {
                            AbstractButtonController.super.onPress(x, y);
                        }
                    }
                }
            };
            tp4Player.uiHandler.postDelayed(pressAction, 150);
        } else {
            playSound();
            if (buttonModel.hasPasswordProtection()) {
                handlePasswordProtection();
            } else {
                handlePressFeedback();
                handlePressLogic(x, y);
            }
        }
    }

    @Override
    public void onRelease(float x, float y) {
        // A release inside a subpage list before the 150 ms have passed cancels the posted action
        // and runs it right away, so an 80 ms tap still gets its press before its release.
        if (getSubPageListView() != null) {
            if (!pressPerformed) {
                tp4Player.uiHandler.removeCallbacks(pressAction);
                pressAction.run();
            }

            if (processActions) {
                super.onRelease(x, y);
            }
        } else {
            super.onRelease(x, y);
        }
    }

    /**
     * Order matters: the base class's channel and port 0 handling first, then page flips, then
     * commands, then strings.
     */
    @Override
    public void handlePressLogic(float posX, float posY) {
        super.handlePressLogic(posX, posY);

        handlePageFlip();
        handleCommands();
        handleStrings();
    }

    /**
     * A double beep marks a button that does nothing on press: feedback other than momentary and
     * no channel, level, string, command or page flip; a button with only a channel gets a single
     * beep.
     */
    @Override
    protected boolean isDoubleBeep() {
        return buttonModel.getFeedback() != Feedback.MOMENTARY
                && !buttonModel.hasChannel()
                && !buttonModel.hasLevel()
                && buttonModel.getStrings().isEmpty()
                && buttonModel.getCommands().isEmpty()
                && !buttonModel.hasPageFlips();
    }

    public ButtonModel getButtonModel() {
        return buttonModel;
    }

    public void dispose() {
    }

    /**
     * Port 0 means local, so each command runs through the command executor as if it came in on
     * port 1; any other port sends it over the NetLinx connection. Commands go out in list order.
     */
    private void handleCommands() {
        short commandPort = buttonModel.getCommandPort();
        for (String command : buttonModel.getCommands()) {
            if (commandPort == 0) {
                commandExecutor.processCommand(command, (short) 1);
            } else {
                netLinxManager.nlConnection.sendCommand(commandPort, command);
            }
        }
    }

    private void handlePasswordProtection() {
        popupManager.showPopupPassword(this);
    }

    /**
     * Clears the ANI flag before handling flips. Each popup flip first tells the clock manager
     * about it, while page flips (next, previous, forget, animated) go straight to the paging
     * manager. An unknown type only logs a warning and the loop carries on.
     */
    protected void handlePageFlip() {
        buttonModel.setWasCommandANI(false);
        if (buttonModel.hasPageFlips()) {
            for (PageFlip pageFlip : buttonModel.getPageFlips()) {
                switch (pageFlip.type) {
                    case HIDE_ALL_POPUPS:
                        tp4Player.clockManager.popupForModel(buttonModel, pageFlip);
                        popupManager.hideAllPopups();
                        break;
                    case HIDE_GROUP:
                        tp4Player.clockManager.popupForModel(buttonModel, pageFlip);
                        popupManager.hideGroupPopup(pageFlip.value);
                        break;
                    case HIDE_POPUP:
                        tp4Player.clockManager.popupForModel(buttonModel, pageFlip);
                        popupManager.hidePopup(pageFlip.value);
                        break;
                    case NEXT_PAGE:
                        pagingManager.showPage(pageFlip.value);
                        break;
                    case PREVIOUS_PAGE:
                        pagingManager.showPreviousPage();
                        break;
                    case SHOW_POPUP:
                        tp4Player.clockManager.popupForModel(buttonModel, pageFlip);
                        popupManager.showPopup(pageFlip.value);
                        break;
                    case TOGGLE_POPUP:
                        tp4Player.clockManager.popupForModel(buttonModel, pageFlip);
                        popupManager.togglePopup(pageFlip.value);
                        break;
                    case HIDE_POPUP_ON_PAGE:
                        tp4Player.clockManager.popupForModel(buttonModel, pageFlip);
                        popupManager.hideAllPopupsOnPage(pageFlip.value);
                        break;
                    case FORGET:
                        pagingManager.replaceTopPage(pageFlip.value);
                        break;
                    case STANDARD_ANIMATED:
                        pagingManager.showPage(pageFlip.value, buttonModel.getPageFlipAnimationId(), buttonModel.getPageFlipAnimationTime());
                        break;
                    case STANDARD_PREVIOUS_ANIMATED:
                        pagingManager.showPreviousPage(buttonModel.getPageFlipAnimationId(), buttonModel.getPageFlipAnimationTime());
                        break;
                    case UNKNOWN:
                        Logger.w("Unknown page flip detected [%s:%s]", buttonModel.getName(), buttonModel.getParentName());
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Unlike commands, strings have no local branch: every string goes over the NetLinx
     * connection, whatever the string port.
     */
    private void handleStrings() {
        short stringPort = buttonModel.getStringPort();
        for (String command : buttonModel.getStrings()) {
            netLinxManager.nlConnection.sendString(stringPort, command);
        }
    }
}
