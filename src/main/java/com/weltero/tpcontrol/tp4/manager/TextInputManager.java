/*
 * Keeps one text-input button focused on the shown page or popup and turns key-button presses into
 * edits on that input. The paging and popup callbacks rebuild the list of text inputs and pick
 * which one has focus, and that input's cursor blink runs on the player's UI handler.
 * pressKeyInputFrom and releaseKeyInputFrom are a pair. A press runs the key once and schedules
 * its repeat, and the release cancels the repeat and restores the button state. The class also
 * holds a lock bank and a momentary bank, published as a level value and five pairs of
 * lock/momentary channels. start must run before any page callbacks arrive, and stop unregisters
 * both listeners.
 */
package com.weltero.tpcontrol.tp4.manager;

import android.content.Context;
import android.text.TextUtils;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.action.TextCursorBlinkAction;
import com.weltero.tpcontrol.tp4.action.TextRepeatAction;
import com.weltero.tpcontrol.tp4.controller.PageController;
import com.weltero.tpcontrol.tp4.controller.TextInputController;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.enums.ButtonType;
import com.weltero.tpcontrol.tp4.model.listeners.PopupListener;
import com.weltero.tpcontrol.tp4.model.utils.ModelsHelper;

import java.util.ArrayList;
import java.util.LinkedList;

public final class TextInputManager implements Manager, PagingManager.PagingListener, PopupListener, PortCodeConstants {

    /**
     * Inserted as the text for the space key, in place of the key's own label text.
     */
    private static final String SPACE_TEXT = " ";

    /**
     * UNKNOWN_BANK_INDEX is used only for momentaryBank and means no momentary bank is active.
     * lockBank is only ever set to one of the five real indices.
     */
    private static final int
        UNKNOWN_BANK_INDEX = -1,
        FIRST_BANK_INDEX = 0, // Lock 1, Momentary 1
        SECOND_BANK_INDEX = 1, // Lock 2, Momentary 2
        THIRD_BANK_INDEX = 2, // Lock 3, Momentary 3
        FORTH_BANK_INDEX = 3, // Lock 4, Momentary 4
        FIFTH_BANK_INDEX = 4; // Lock 5, Momentary 5

    /**
     * Channel keys on port 0 for each bank's lock and momentary channel, built once and written by
     * setBankChannel.
     */
    private static final Integer
        BANK_1_LOCK_CHANNEL_KEY = ModelsHelper.createPortCode((short) 0,CHANNEL_CODE_BANK_1_LOCK),
        BANK_2_LOCK_CHANNEL_KEY = ModelsHelper.createPortCode((short) 0,CHANNEL_CODE_BANK_2_LOCK),
        BANK_3_LOCK_CHANNEL_KEY = ModelsHelper.createPortCode((short) 0,CHANNEL_CODE_BANK_3_LOCK),
        BANK_4_LOCK_CHANNEL_KEY = ModelsHelper.createPortCode((short) 0,CHANNEL_CODE_BANK_4_LOCK),
        BANK_5_LOCK_CHANNEL_KEY = ModelsHelper.createPortCode((short) 0,CHANNEL_CODE_BANK_5_LOCK),
        BANK_1_MOMENTARY_CHANNEL_KEY = ModelsHelper.createPortCode((short) 0,CHANNEL_CODE_BANK_1_MOMENTARY),
        BANK_2_MOMENTARY_CHANNEL_KEY = ModelsHelper.createPortCode((short) 0,CHANNEL_CODE_BANK_2_MOMENTARY),
        BANK_3_MOMENTARY_CHANNEL_KEY = ModelsHelper.createPortCode((short) 0,CHANNEL_CODE_BANK_3_MOMENTARY),
        BANK_4_MOMENTARY_CHANNEL_KEY = ModelsHelper.createPortCode((short) 0,CHANNEL_CODE_BANK_4_MOMENTARY),
        BANK_5_MOMENTARY_CHANNEL_KEY = ModelsHelper.createPortCode((short) 0,CHANNEL_CODE_BANK_5_MOMENTARY);

    private final Tp4Player tp4Player;
    private final ChannelManager channelManager;
    /**
     * Text-entry level on port 0; setBankLevelAndChannel writes the active bank index times two
     * into it.
     */
    private final LevelManager.LevelInfo levelInfo;

    /**
     * Focus is grabbed or released only for the controller held here or in currentPopupController;
     * callbacks for any other page are ignored.
     */
    private PageController currentPageController;
    private PageController currentPopupController;

    /**
     * Text inputs of the page or popup that last grabbed focus, in child order. Next/previous
     * cycling and abort/exit work on this list.
     */
    private final ArrayList<TextInputController> pageTextInputs = new ArrayList<>();
    /**
     * Can be null until the first grab. Releasing focus unfocuses this input but leaves the
     * reference set.
     */
    private TextInputController currentInputController;

    /**
     * Both runnables are posted to tp4Player.uiHandler and removed from it by identity, so each
     * must stay the same instance.
     */
    private final TextRepeatAction textRepeatAction = new TextRepeatAction(this);
    private final Runnable cursorBlinkAction = new TextCursorBlinkAction(this);

    /**
     * momaryBank starts at 0, not UNKNOWN. The first setMomentaryBank(momentaryBank) call
     * therefore toggles it to UNKNOWN.
     */
    private int lockBank = FIRST_BANK_INDEX;
    private int momentaryBank = FIRST_BANK_INDEX;

    /**
     * Reads the channel manager and the text-entry level from the player, so those must already
     * exist when this is constructed.
     */
    public TextInputManager(Tp4Player tp4Player) {
        this.tp4Player = tp4Player;
        this.channelManager = tp4Player.channelManager;
        this.levelInfo = this.tp4Player.levelManager.getLevelInfo(ModelsHelper.createPortCode((short) 0,LEVEL_CODE_TEXT_ENTRY));
    }

    //--------------------------------------------------------------------
    //-------- INIT ------------------------------------------------------
    //--------------------------------------------------------------------

    @Override
    public void start(Context context) {
        // Without this registration, none of the page callbacks reach this manager.
        tp4Player.pagingManager.addListener(this);
    }

    @Override
    public void stop() {
        // Only the current page's popup listener is removed; popup listeners of pages already
        // hidden were removed in onPageHide.
        tp4Player.pagingManager.removeListener(this);
        if (currentPageController != null) {
            tp4Player.popupManager.removePopupListener(currentPageController.model, this);
        }
    }

    //--------------------------------------------------------------------
    //-------- PAGES OBSERVE ---------------------------------------------
    //--------------------------------------------------------------------

    @Override
    public void onPageShow(PageController pageController) {
        // Must be set before grabbing focus, because grabTextInputFocus ignores any page that is
        // not current.
        currentPageController = pageController;

        // Registers for popups of this page so onPopupShow and onPopupHide can move focus into and
        // out of them.
        tp4Player.popupManager.addPopupListener(pageController.model, this);
        grabTextInputFocus(pageController);
    }

    @Override
    public void onPageHide(PageController pageController) {
        tp4Player.popupManager.removePopupListener(pageController.model, this);
        // Runs while currentPageController still equals this page, because releaseFocus only acts
        // on the current page or popup.
        releaseFocus(pageController);
        currentPageController = null;
        // Passing the current value always leaves momentaryBank at UNKNOWN: an equal value toggles
        // off, and UNKNOWN compares equal to itself. It then republishes the level and channels,
        // e.g. momentary 2 becomes -1 and the level becomes lockBank*2.
        setMomentaryBank(momentaryBank);
    }

    @Override
    public void onPopupShow(PageController popupController) {
        currentPopupController = popupController;
        grabTextInputFocus(popupController);
    }

    @Override
    public void onPopupHide(PageController popupController) {
        // Ignores hide events for popups other than the tracked one, so focus on the current popup
        // survives them.
        if (currentPopupController == popupController) {
            releaseFocus(popupController);
            currentPopupController = null;
            setMomentaryBank(momentaryBank); // to off state
        }
    }

    //--------------------------------------------------------------------
    //-------- TEXT INPUT CONTROLLERS ------------------------------------
    //--------------------------------------------------------------------

    private void releaseFocus(PageController pageController) {
        // Unfocuses and hides the cursor of every text input on the page. The blink stops only if
        // the focused input is among them.
        if ((currentPageController == pageController) || (currentPopupController == pageController)) {
            final LinkedList<TextInputController> textInputControllers = getTextInputControllers(pageController);
            for (final TextInputController controller : textInputControllers) {
                controller.getButtonModel().setFocused(false);
                controller.hideCursor();

                if (currentInputController == controller) {
                    stopCursorBlink();
                }
            }
        }
    }

    /**
     * Acts only when the page has at least one text input, so a page without inputs leaves the
     * existing focus and banks alone.
     */
    private void grabTextInputFocus(PageController pageController) {
        if (pageController == currentPageController || pageController == currentPopupController) {
            final LinkedList<TextInputController> textInputControllers = getTextInputControllers(pageController);
            if (!textInputControllers.isEmpty()) {
                // setLockBank(0) always ends with lock bank 0 and no momentary bank, since both of
                // its branches give index 0 here.
                setLockBank(0);
                releaseFocus(currentInputController);
                grabTextInputFocus(textInputControllers, null);
            }
        }
    }

    /**
     * Focuses a specific input, such as one that was touched, but only when it belongs to the
     * current page or popup.
     */
    public void grabTextInputFocus(TextInputController inputController) {
        final PageController pageController = inputController.pageController;
        if (pageController == currentPageController || pageController == currentPopupController) {
            releaseFocus(currentInputController);
            grabTextInputFocus(getTextInputControllers(pageController), inputController);
        }
    }

    /**
     * Collects children of type TEXT_INPUT in child order. That order decides the default focus
     * (the first one) and the next/previous sequence.
     */
    private LinkedList<TextInputController> getTextInputControllers(PageController pageController) {
        final LinkedList<TextInputController> textInputControllers = new LinkedList<>();
        for (final ButtonModel buttonModel : pageController.model.getChildren()) {
            if (buttonModel.getButtonType() == ButtonType.TEXT_INPUT) {
                // The cast relies on the player returning a TextInputController for every
                // TEXT_INPUT button model.
                textInputControllers.add((TextInputController)tp4Player.getButtonController(buttonModel));
            }
        }

        return textInputControllers;
    }

    /**
     * Replaces pageTextInputs with the given list. With a null or empty list, pageTextInputs ends
     * up empty and currentInputController is left as it was.
     */
    private void grabTextInputFocus(LinkedList<TextInputController> textInputControllers, TextInputController focusedController) {
        releaseFocus(currentInputController); // again for popups
        pageTextInputs.clear();
        if (textInputControllers != null && !textInputControllers.isEmpty()) {
            pageTextInputs.addAll(textInputControllers);
            // An explicit focusedController wins; otherwise the first input on the page gets
            // focus.
            currentInputController = focusedController != null ? focusedController : textInputControllers.get(0);
            // Clears focus and cursor on every input first, so exactly one input ends up focused.
            for (final TextInputController inputController : pageTextInputs) {
                inputController.getButtonModel().setFocused(false);
                inputController.hideCursor();
            }
            currentInputController.getButtonModel().setFocused(true);
            startCursorBlink();
        }
    }

    private void stopCursorBlink() {
        tp4Player.uiHandler.removeCallbacks(cursorBlinkAction);
    }

    /**
     * Removing before posting keeps at most one pending blink runnable in the handler queue.
     */
    private void startCursorBlink() {
        stopCursorBlink();
        tp4Player.uiHandler.post(cursorBlinkAction);
    }

    //--------------------------------------------------------------------
    //-------- KEY INPUT CALLBACKS ---------------------------------------
    //--------------------------------------------------------------------

    public boolean isKeyInputActor(short channelCode) {
        // Matches any code numerically between TEXT_ENTRY and ALT inclusive, so it depends on
        // those constants being ordered with the key codes between them.
        return (CHANNEL_CODE_TEXT_ENTRY <= channelCode) && (channelCode <= CHANNEL_CODE_ALT);
    }

    /**
     * Key codes edit the focused input at once and arm the repeat. NEXT/PREVIOUS only show the
     * pressed state here and move focus on release. CLEAR affects only the focused input, while
     * ABORT and EXIT apply to every input in pageTextInputs.
     */
    public void pressKeyInputFrom(BaseModel model) {
        switch (model.getChannelCode()) {
            case CHANNEL_CODE_TEXT_ENTRY:
            case CHANNEL_CODE_SPACE:
            case CHANNEL_CODE_ENTER:
            case CHANNEL_CODE_UP:
            case CHANNEL_CODE_DOWN:
            case CHANNEL_CODE_LEFT:
            case CHANNEL_CODE_RIGHT:
            case CHANNEL_CODE_BACKSPACE:
            case CHANNEL_CODE_DELETE:
            case CHANNEL_CODE_HOME:
            case CHANNEL_CODE_END:
            case CHANNEL_CODE_TAB:
            case CHANNEL_CODE_ESCAPE:
            case CHANNEL_CODE_INSERT:
            case CHANNEL_CODE_PAGE_UP:
            case CHANNEL_CODE_PAGE_DOWN:
            case CHANNEL_CODE_FUNCTION:
            case CHANNEL_CODE_CTRL:
            case CHANNEL_CODE_ALT:
                // currentInputController may be null; executeAction then does nothing, but the
                // repeat is still scheduled.
                startRepeatAction(model,currentInputController);
                // falls through to set the pressed state
            case CHANNEL_CODE_NEXT: // focus next
            case CHANNEL_CODE_PREVIOUS: // focus previous
                // Raises the state index by one to show the pressed look, undone by the matching
                // decrement in releaseKeyInputFrom.
                model.setStateIndex(model.getStateIndex() + 1);
                break;
            case CHANNEL_CODE_CLEAR: // clear
                if (currentInputController != null) {
                    currentInputController.clear();
                }
                break;
            case CHANNEL_CODE_ABORT: // abort
                for (final TextInputController textInput : pageTextInputs) {
                    textInput.abort();
                }
                break;
            case CHANNEL_CODE_EXIT: // exit
                for (final TextInputController textInput : pageTextInputs) {
                    textInput.exit();
                }
                break;
            case CHANNEL_CODE_BANK_1_LOCK:
                setLockBank(FIRST_BANK_INDEX);
                break;
            case CHANNEL_CODE_BANK_2_LOCK:
                setLockBank(SECOND_BANK_INDEX);
                break;
            case CHANNEL_CODE_BANK_3_LOCK:
                setLockBank(THIRD_BANK_INDEX);
                break;
            case CHANNEL_CODE_BANK_4_LOCK:
                setLockBank(FORTH_BANK_INDEX);
                break;
            case CHANNEL_CODE_BANK_5_LOCK:
                setLockBank(FIFTH_BANK_INDEX);
                break;
            case CHANNEL_CODE_BANK_1_MOMENTARY:
                setMomentaryBank(FIRST_BANK_INDEX);
                break;
            case CHANNEL_CODE_BANK_2_MOMENTARY:
                setMomentaryBank(SECOND_BANK_INDEX);
                break;
            case CHANNEL_CODE_BANK_3_MOMENTARY:
                setMomentaryBank(THIRD_BANK_INDEX);
                break;
            case CHANNEL_CODE_BANK_4_MOMENTARY:
                setMomentaryBank(FORTH_BANK_INDEX);
                break;
            case CHANNEL_CODE_BANK_5_MOMENTARY:
                setMomentaryBank(FIFTH_BANK_INDEX);
                break;

        } // switch
    }

    /**
     * The text is read before the fall-through increments the state index, so it comes from the
     * button's unpressed state.
     */
    private void startRepeatAction(BaseModel model,TextInputController inputController) {
        final short channelCode = model.getChannelCode();
        final String text = model.getCurrentState().getTextModel().getPreparedText();
        // Cancels any repeat still pending from another key, so only one key can be scheduled to
        // repeat at a time.
        stopRepeatAction();
        executeAction(channelCode, inputController, text);
        textRepeatAction.setup(channelCode, inputController, text);
        // The key acts once immediately; the repeat action's first run is posted 500 ms later
        // unless a release removes it first.
        tp4Player.uiHandler.postDelayed(textRepeatAction, 500);
    }

    private void stopRepeatAction() {
        tp4Player.uiHandler.removeCallbacks(textRepeatAction);
    }

    /**
     * A null controller or a code not listed does nothing. Text entry with null or empty text
     * inserts nothing.
     */
    public void executeAction(short channelCode, TextInputController inputController, String text) {
        if (inputController != null) {
            switch (channelCode) {
                case CHANNEL_CODE_TEXT_ENTRY:
                    if (!TextUtils.isEmpty(text)) {
                        inputController.insertText(text);
                    }
                    break;
                case CHANNEL_CODE_BACKSPACE:
                    inputController.backspace();
                    break;
                case CHANNEL_CODE_SPACE:
                    inputController.insertText(SPACE_TEXT);
                    break;
                case CHANNEL_CODE_ENTER:
                    inputController.enter();
                    break;
                case CHANNEL_CODE_DELETE:
                    inputController.delete();
                    break;
                case CHANNEL_CODE_HOME:
                    inputController.home();
                    break;
                case CHANNEL_CODE_END:
                    inputController.end();
                    break;
                case CHANNEL_CODE_TAB:
                    inputController.tab();
                    break;
                case CHANNEL_CODE_ESCAPE:
                    inputController.escape();
                    break;
                case CHANNEL_CODE_INSERT:
                    inputController.insert();
                    break;
                case CHANNEL_CODE_UP:
                    inputController.cursorUp();
                    break;
                case CHANNEL_CODE_DOWN:
                    inputController.cursorDown();
                    break;
                case CHANNEL_CODE_LEFT:
                    inputController.cursorLeft();
                    break;
                case CHANNEL_CODE_RIGHT:
                    inputController.cursorRight();
                    break;
                case CHANNEL_CODE_PAGE_UP:
                    inputController.pageUp();
                    break;
                case CHANNEL_CODE_PAGE_DOWN:
                    inputController.pageDown();
                    break;
                case CHANNEL_CODE_FUNCTION:
                    inputController.function();
                    break;
                case CHANNEL_CODE_CTRL:
                    inputController.ctrl();
                    break;
                case CHANNEL_CODE_ALT:
                    inputController.alt();
                    break;
            }
        }
    }

    //--------------------------------------------------------------------
    //-------- BANKS -----------------------------------------------------
    //--------------------------------------------------------------------

    private void setLockBank(int bankIndex) {
        // Choosing the lock bank that is already locked, or the one currently held as momentary,
        // falls back to bank 1. Example: lockBank 2 and a bank 3 lock press give lockBank 0; a
        // bank 4 lock press gives 3.
        if (lockBank == bankIndex || momentaryBank == bankIndex) {
            lockBank = FIRST_BANK_INDEX;
        } else {
            lockBank = bankIndex;
        }
        // Any lock press cancels a held momentary bank.
        momentaryBank = UNKNOWN_BANK_INDEX;
        setBankLevelAndChannel();
    }

    /**
     * The momentary bank overrides the lock bank in the level value. Example: lock 1 and momentary
     * 3 give level 6, while lock 1 with no momentary bank gives level 2.
     */
    private void setBankLevelAndChannel() {
        if (momentaryBank == UNKNOWN_BANK_INDEX) {
            levelInfo.setValue(lockBank * 2);
        } else {
            levelInfo.setValue(momentaryBank * 2);
        }

        for (int bank = FIRST_BANK_INDEX; bank <= FIFTH_BANK_INDEX; bank ++) {
            // A bank's lock channel is on only while it is locked and not also the momentary bank.
            // With lock 2 and momentary 2, only bank 3's momentary channel is on.
            final boolean lockBankOn = momentaryBank != bank && lockBank == bank;
            final boolean momentaryBankOn = momentaryBank == bank;
            setBankChannel(bank, lockBankOn, momentaryBankOn);
        }
    }

    /**
     * Writes both channels of one bank; an index outside 0..4 writes nothing.
     */
    private void setBankChannel(int bank,boolean lockBankOn,boolean momentaryBankOn) {
        switch (bank) {
            case FIRST_BANK_INDEX:
                channelManager.setChannel(BANK_1_LOCK_CHANNEL_KEY,lockBankOn);
                channelManager.setChannel(BANK_1_MOMENTARY_CHANNEL_KEY,momentaryBankOn);
                break;
            case SECOND_BANK_INDEX:
                channelManager.setChannel(BANK_2_LOCK_CHANNEL_KEY,lockBankOn);
                channelManager.setChannel(BANK_2_MOMENTARY_CHANNEL_KEY,momentaryBankOn);
                break;
            case THIRD_BANK_INDEX:
                channelManager.setChannel(BANK_3_LOCK_CHANNEL_KEY,lockBankOn);
                channelManager.setChannel(BANK_3_MOMENTARY_CHANNEL_KEY,momentaryBankOn);
                break;
            case FORTH_BANK_INDEX:
                channelManager.setChannel(BANK_4_LOCK_CHANNEL_KEY,lockBankOn);
                channelManager.setChannel(BANK_4_MOMENTARY_CHANNEL_KEY,momentaryBankOn);
                break;
            case FIFTH_BANK_INDEX:
                channelManager.setChannel(BANK_5_LOCK_CHANNEL_KEY,lockBankOn);
                channelManager.setChannel(BANK_5_MOMENTARY_CHANNEL_KEY,momentaryBankOn);
                break;
        }
    }

    private void setMomentaryBank(int bankIndex) {
        // Toggles: pressing the held bank again clears it. Example: with no momentary bank, a bank
        // 2 press gives index 1 and level 2, and a second press gives UNKNOWN and level
        // lockBank*2.
        momentaryBank = (momentaryBank == bankIndex) ? UNKNOWN_BANK_INDEX : bankIndex;
        setBankLevelAndChannel();
    }

    /**
     * Release undoes the press: it cancels the pending repeat, lowers the state index, and clears
     * any momentary bank. A momentary bank therefore lasts only until the next key is released.
     */
    public void releaseKeyInputFrom(BaseModel model) {
        switch (model.getChannelCode()) {
            case CHANNEL_CODE_TEXT_ENTRY:
            case CHANNEL_CODE_SPACE:
            case CHANNEL_CODE_ENTER:
            case CHANNEL_CODE_UP:
            case CHANNEL_CODE_DOWN:
            case CHANNEL_CODE_LEFT:
            case CHANNEL_CODE_RIGHT:
            case CHANNEL_CODE_BACKSPACE:
            case CHANNEL_CODE_DELETE:
            case CHANNEL_CODE_HOME:
            case CHANNEL_CODE_END:
            case CHANNEL_CODE_TAB:
            case CHANNEL_CODE_ESCAPE:
            case CHANNEL_CODE_INSERT:
            case CHANNEL_CODE_PAGE_UP:
            case CHANNEL_CODE_PAGE_DOWN:
            case CHANNEL_CODE_FUNCTION:
            case CHANNEL_CODE_CTRL:
            case CHANNEL_CODE_ALT:
                stopRepeatAction();
                model.setStateIndex(model.getStateIndex() - 1);
                setMomentaryBank(momentaryBank); // to bring to off state
                break;
            case CHANNEL_CODE_NEXT: // focus next
                // Focus moves on release rather than press, after the press has already raised the
                // state index.
                focusNextInput();
                model.setStateIndex(model.getStateIndex() - 1);
                setMomentaryBank(momentaryBank); // to bring to off state
                break;
            case CHANNEL_CODE_PREVIOUS: // focus previous
                focusPreviousInput();
                model.setStateIndex(model.getStateIndex() - 1);
                setMomentaryBank(momentaryBank); // to bring to off state
                break;
        } // switch
    }

    /**
     * Wraps forward through pageTextInputs. With three inputs, index 2 becomes 0, and an input not
     * found (index -1) becomes 0.
     */
    private void focusNextInput() {
        if (currentInputController != null) {
            currentInputController.getButtonModel().setFocused(false);
            int inputIndex = pageTextInputs.indexOf(currentInputController);
            inputIndex = (inputIndex + 1) % pageTextInputs.size();
            currentInputController = pageTextInputs.get(inputIndex);
            currentInputController.getButtonModel().setFocused(true);
            startCursorBlink();
        }
    }

    private void focusPreviousInput() {
        if (currentInputController != null) {
            currentInputController.getButtonModel().setFocused(false);
            // Wraps backward: index 0 becomes the last input. An input not found gives -2, which
            // also selects the last input.
            int inputIndex = pageTextInputs.indexOf(currentInputController) - 1;
            inputIndex = (inputIndex >= 0) ? inputIndex : pageTextInputs.size() - 1;
            currentInputController = pageTextInputs.get(inputIndex);
            currentInputController.getButtonModel().setFocused(true);
            startCursorBlink();
        }
    }

    /**
     * Acts only when the given controller is the focused one. It leaves currentInputController
     * set, so a later focus grab or cycle starts from it.
     */
    public void releaseFocus(TextInputController inputController) {
        if ((currentInputController != null) && (currentInputController == inputController)) {
            inputController.getButtonModel().setFocused(false);
            inputController.hideCursor();
            stopCursorBlink();
        }
    }

    // --------------------------------------------------------------------
    // -------- BLINK ---------------------------------------------------
    // --------------------------------------------------------------------

    public void blinkCursor() {
        // Forwards a blink to the focused input only; with no focused input nothing happens.
        if (currentInputController != null) {
            currentInputController.blinkCursor();
        }
    }
}
