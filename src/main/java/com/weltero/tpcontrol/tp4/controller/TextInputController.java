/*
 * Edits the text of a text-input button in place. textModel comes from the current state at
 * construction, and lines is its line list. cursorRow indexes lines, and cursorColumn counts from
 * line.start. Editing and cursor methods change the model and then call fireViewChanged to redraw.
 * exit sends the prepared text, and abort sends "ABORT", each behind a name prefix through
 * nlConnection unless page password protection intervenes; both then clear the text. A press grabs
 * text focus when the button is not already focused.
 */
package com.weltero.tpcontrol.tp4.controller;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.manager.TextInputManager;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.controls.StateModel;
import com.weltero.tpcontrol.tp4.model.controls.TextModel;

import java.util.ArrayList;

public final class TextInputController extends GeneralButtonController {

    public TextInputController(final ButtonModel buttonModel, final PageController pageController,
            final Tp4Player tp4Player) {
        super(buttonModel, tp4Player);
        this.textInputManager = tp4Player.textInputManager;
        this.pageController = pageController;
        this.textModel = buttonModel.getCurrentState().getTextModel();
        this.lines = textModel.getLines();

        // The last state shares the text model of the first state
        final StateModel stateModelBlink = buttonModel.getState(buttonModel.getLastStateIndex());
        final StateModel stateModel = buttonModel.getState(buttonModel.getFirstStateIndex());
        stateModelBlink.setTextModel(stateModel.getTextModel());
    }

    public void insertText(final String text) {
        // A maxTextLength of 0 means no limit; otherwise text is accepted while the current size
        // is below it.
        if (buttonModel.getMaxTextLength() == 0 || textModel.size() < buttonModel.getMaxTextLength()) {
            // Inside the text, insertion happens at line.start + cursorColumn. On the row past the
            // last line, a newline plus the text is appended instead. Either way, the column then
            // advances by the text length.
            if (textModel.cursorRow < lines.size()) {
                final TextModel.Line line = lines.get(textModel.cursorRow);
                textModel.insertText(line.start + textModel.cursorColumn, text);
            } else {
                textModel.appendText("\n" + text);
            }

            textModel.cursorColumn += text.length();
            buttonModel.fireViewChanged();
        }
    }

    @Override
    public void handlePressLogic(float x, float y) {
        super.handlePressLogic(x, y);
        if (!buttonModel.isFocused()) {
            textInputManager.grabTextInputFocus(this);
        }
    }

    public void cursorUp() {
        // cursorUp stops at row 0, and clampColumn then shortens the column to the new line's
        // length if needed.
        textModel.cursorRow = Math.max(textModel.cursorRow - 1, 0);
        clampColumn();
        buttonModel.fireViewChanged();
    }

    /**
     * On the row past the last line, the column is left unchanged.
     */
    private void clampColumn() {
        if (textModel.cursorRow < lines.size()) {
            final TextModel.Line line = lines.get(textModel.cursorRow);
            textModel.cursorColumn = Math.min(textModel.cursorColumn, line.end - line.start);
        }
    }

    public void cursorDown() {
        // The row can reach lines.size(), one past the last line, which is where insertText
        // appends.
        textModel.cursorRow = Math.min(textModel.cursorRow + 1, lines.size());
        clampColumn();
        buttonModel.fireViewChanged();
    }

    public void cursorLeft() {
        // Moving left stops at column 0 and does not wrap to the previous line.
        textModel.cursorColumn = Math.max(textModel.cursorColumn - 1, 0);
        buttonModel.fireViewChanged();
    }

    public void cursorRight() {
        if (textModel.cursorRow < lines.size()) {
            final TextModel.Line line = lines.get(textModel.cursorRow);
            textModel.cursorColumn = Math.min(textModel.cursorColumn + 1, line.end - line.start);
            buttonModel.fireViewChanged();
        }
    }

    public void home() {
        textModel.cursorColumn = 0;
        buttonModel.fireViewChanged();
    }

    public void end() {
        if (textModel.cursorRow < lines.size()) {
            final TextModel.Line line = lines.get(textModel.cursorRow);
            textModel.cursorColumn = line.end - line.start;
            buttonModel.fireViewChanged();
        }
    }

    public void pageUp() { }

    public void pageDown() { }

    public void escape() { }

    public void insert() { }

    public void tab() { }

    public void enter() {
        if (buttonModel.isMultiLine()) {
            final int sizeBefore = textModel.size();
            insertText("\n");
            // The row only advances if the newline was actually inserted, since insertText can
            // refuse it at the length limit.
            if (textModel.size() != sizeBefore) {
                textModel.cursorColumn = 0;
                textModel.cursorRow++;
            }
        } else {
            exit();
        }
    }

    public void backspace() {
        if (textModel.cursorRow < lines.size()) {
            final TextModel.Line line = lines.get(textModel.cursorRow);
            // Deletes the character before the cursor: line start 5 and column 3 remove index 7.
            // At column 0 the cursor instead moves to the end of the previous row.
            textModel.delete(line.start + textModel.cursorColumn - 1);
            if (textModel.cursorColumn > 0) {
                textModel.cursorColumn--;
            } else if (textModel.cursorRow > 0) {
                textModel.cursorRow--;
                final TextModel.Line previousLine = lines.get(textModel.cursorRow);
                textModel.cursorColumn = previousLine.end - previousLine.start;
            }
        } else {
            // Past the last line, nothing is deleted; the cursor just moves to the end of the last
            // line.
            textModel.cursorRow = lines.size() - 1;
            final TextModel.Line line = lines.get(textModel.cursorRow);
            textModel.cursorColumn = line.end - line.start;
        }
        buttonModel.fireViewChanged();
    }

    public void delete() {
        if (textModel.cursorRow < lines.size()) {
            final TextModel.Line line = lines.get(textModel.cursorRow);
            textModel.delete(line.start + textModel.cursorColumn);
            buttonModel.fireViewChanged();
        }
    }

    public void clear() {
        textModel.clear();
        buttonModel.fireViewChanged();
    }

    public void abort() {
        // Nothing is sent while the page has pending password protection, but the text is cleared
        // either way.
        if (!pageController.isPasswordProtection()) {
            final String text = getPrefix() + "ABORT";

            tp4Player.netLinxManager.nlConnection.sendString(
                    (short) 1,
                    text);
        }

        clear();
    }

    /**
     * A null name gives "KEYB-"; otherwise a trailing dash is ensured, so "PIN" becomes "PIN-" and
     * "PIN-" stays unchanged.
     */
    private String getPrefix() {
        String prefix = buttonModel.getName();
        if (prefix == null) {
            prefix = "KEYB-";
        } else if (!prefix.endsWith("-")) {
            prefix += "-";
        }
        return prefix;
    }

    public void exit() {
        final String text = textModel.getPreparedText();

        // A true result means the entered text was consumed by page password protection and must
        // not be sent; the text is cleared in both cases.
        if (!pageController.checkPasswordProtection(text)) {
            final String prefix = getPrefix();
            tp4Player.netLinxManager.nlConnection.sendString(
                    (short) 1,
                    prefix + text);
        }

        clear();
    }

    public void ctrl() { }

    public void alt() { }

    public void function() { }

    public void blinkCursor() {
        // Toggles the cursor while the button is focused; an unfocused button always hides it.
        textModel.setCursorVisible(buttonModel.isFocused() && !textModel.isCursorVisible());
        buttonModel.fireViewChanged();
    }

    public void hideCursor() {
        textModel.setCursorVisible(false);
        buttonModel.fireViewChanged();
    }

    private final TextInputManager textInputManager;
    public final PageController pageController;
    private final TextModel textModel;
    private ArrayList<TextModel.Line> lines;
}
