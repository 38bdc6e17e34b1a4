package com.weltero.tpcontrol.tp4.model.controls;

import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextPaint;

import com.weltero.tpcontrol.tp4.model.enums.ButtonType;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Text of a state, its layout in lines and the cursor of a text input. Three forms of the text are
 * kept: the source text as set, the prepared text (bargraph level tokens such as $V replaced; the
 * text sent to the master) and the render text (the prepared text masked with the password
 * character, the text drawn). A line is a range of the render text. Line breaks are '\n' and, in
 * text that is not editable, '|'; the break character belongs to no line.
 * <p>
 * The cursor is a row in getLines() and a column in that row. Editing keeps the cursor on the same
 * character position and lays the text out again by its line breaks alone, except delete(), which
 * leaves the lines as they were so the caller can still move the cursor by them. measureAndFormat
 * then wraps the lines to the width and keeps the cursor on its character position. A row equal to
 * the number of lines stands for the row after the last line.
 */
public final class TextModel implements Serializable {

    private static final char LINE_BREAK = '\n';
    private static final char TEXT_LINE_BREAK = '|';
    private static final char TOKEN_MARK = '$';
    private static final char NO_MASK = 0;
    private static final String CURSOR = "_";

    /**
     * A range of the render text: start is the first character, end is one past the last.
     */
    public static final class Line implements Serializable {
        public int start;
        public int end;
        public float width;

        Line(int start, int end, float width) {
            this.start = start;
            this.end = end;
            this.width = width;
        }
    }

    public int cursorRow;
    public int cursorColumn;

    /**
     * The list instance never changes, so a holder of it sees every new layout.
     */
    private final ArrayList<Line> lines = new ArrayList<>();

    private String sourceText = "";
    private String preparedText = "";
    private String renderText = "";
    private char maskChar = NO_MASK;

    private boolean cursorVisible;
    private boolean textEditable;

    private float textWidth;
    private float textHeight;
    private float lineHeight;
    private float cursorWidth;

    /**
     * Cursor position inside the laid out text, set by measureAndFormat.
     */
    private float cursorTextX;
    private float cursorTextY;

    /**
     * Cursor position on the control, set by focusToCursor.
     */
    private float cursorX;
    private float cursorY;

    public TextModel() {
        layout(null, false, 0);
    }

    /**
     * A null text counts as empty. Returns true when the source text changed.
     */
    public boolean setText(String text) {
        if (text == null) {
            text = "";
        }
        if (text.equals(sourceText)) {
            return false;
        }
        sourceText = text;
        update();
        return true;
    }

    /**
     * Returns true when something was appended. With the cursor on the row after the last line, it
     * moves to the start of the new last line.
     */
    public boolean appendText(String text) {
        if (text == null || text.length() == 0) {
            return false;
        }
        final boolean afterLastLine = cursorRow >= lines.size();
        sourceText = sourceText + text;
        update();
        if (afterLastLine) {
            cursorRow = lines.size() - 1;
            cursorColumn = 0;
        }
        return true;
    }

    /**
     * The offset is a position in the text and is kept within 0..size().
     */
    public void insertText(int offset, String text) {
        if (text == null || text.length() == 0) {
            return;
        }
        offset = Math.max(0, Math.min(offset, sourceText.length()));
        sourceText = sourceText.substring(0, offset) + text + sourceText.substring(offset);
        update();
    }

    /**
     * Removes the character at the offset; an offset outside the text removes nothing. The lines
     * are not laid out again until the next measureAndFormat.
     */
    public void delete(int offset) {
        if (offset >= 0 && offset < sourceText.length()) {
            sourceText = sourceText.substring(0, offset) + sourceText.substring(offset + 1);
            applyMask(sourceText);
        }
    }

    public void clear() {
        sourceText = "";
        resetCursorPos();
        update();
    }

    public int size() {
        return sourceText.length();
    }

    public void resetCursorPos() {
        cursorRow = 0;
        cursorColumn = 0;
    }

    public boolean isNotEmpty() {
        return sourceText.length() > 0;
    }

    public boolean isCursorVisible() {
        return cursorVisible;
    }

    public void setCursorVisible(boolean cursorVisible) {
        this.cursorVisible = cursorVisible;
    }

    public boolean isTextEditable() {
        return textEditable;
    }

    /**
     * '|' breaks lines only in text that is not editable, so a change lays the text out again.
     */
    public void setTextEditable(boolean textEditable) {
        if (this.textEditable != textEditable) {
            this.textEditable = textEditable;
            applyMask(preparedText);
            layout(null, false, 0);
        }
    }

    public String getSourceText() {
        return sourceText;
    }

    public String getPreparedText() {
        return preparedText;
    }

    public String getRenderText() {
        return renderText;
    }

    /**
     * Builds the prepared and render text for drawing the model. In the text of a bargraph, $V is
     * the level value, $P the level in percent of the range, $L and $H the range ends, $A the level
     * above the low end, $R the range size, $S the state number (1 for a plain bargraph) and $$ a
     * single $. $P stays as it is when the range is empty. The password character of a button
     * masks the render text.
     */
    public void prepareText(BaseModel model) {
        String text = sourceText;
        char mask = NO_MASK;
        if (model instanceof ButtonModel) {
            final ButtonModel buttonModel = (ButtonModel) model;
            final ButtonType buttonType = buttonModel.getButtonType();
            if ((buttonType == ButtonType.BARGRAPH || buttonType == ButtonType.MULTISTATE_BARGRAPH)
                    && text.indexOf(TOKEN_MARK) >= 0) {
                text = replaceLevelTokens(text, buttonModel);
            }
            final String passChar = buttonModel.getPassChar();
            if (passChar != null && passChar.length() > 0) {
                mask = passChar.charAt(0);
            }
        }
        maskChar = mask;
        applyMask(text);
    }

    /**
     * Lays the render text out in lines. With word wrap, a line longer than maxWidth breaks at its
     * last space that fits; a word wider than maxWidth alone is not split and stands out of the
     * width. The paint must already hold the typeface and size, and the metrics must be taken from
     * it.
     */
    public void measureAndFormat(TextPaint paint, Paint.FontMetrics fontMetrics, boolean wordWrap, int maxWidth) {
        lineHeight = fontMetrics.descent - fontMetrics.ascent + fontMetrics.leading;
        layout(paint, wordWrap, maxWidth);
        textHeight = lines.size() * lineHeight;
        cursorWidth = paint.measureText(CURSOR);

        cursorTextX = 0f;
        if (cursorRow >= 0 && cursorRow < lines.size()) {
            final Line line = lines.get(cursorRow);
            final int column = Math.max(0, Math.min(cursorColumn, line.end - line.start));
            if (column > 0) {
                cursorTextX = paint.measureText(renderText, line.start, line.start + column);
            }
        }
        cursorTextY = Math.max(cursorRow, 0) * lineHeight;
        cursorX = cursorTextX;
        cursorY = cursorTextY;
    }

    /**
     * Moves the text offset just as far as needed to bring the cursor inside the rect, and places
     * the cursor at the moved offset. Needs measureAndFormat first.
     */
    public void focusToCursor(PointF offset, RectF rect) {
        final float left = offset.x + cursorTextX;
        if (left + cursorWidth > rect.right) {
            offset.x -= left + cursorWidth - rect.right;
        } else if (left < rect.left) {
            offset.x += rect.left - left;
        }

        final float top = offset.y + cursorTextY;
        if (top + lineHeight > rect.bottom) {
            offset.y -= top + lineHeight - rect.bottom;
        } else if (top < rect.top) {
            offset.y += rect.top - top;
        }

        cursorX = offset.x + cursorTextX;
        cursorY = offset.y + cursorTextY;
    }

    public float getCursorX() {
        return cursorX;
    }

    /**
     * The top of the cursor's line.
     */
    public float getCursorY() {
        return cursorY;
    }

    /**
     * Width of the widest line.
     */
    public float getTextWidth() {
        return textWidth;
    }

    public float getTextHeight() {
        return textHeight;
    }

    public float getLineHeight() {
        return lineHeight;
    }

    public ArrayList<Line> getLines() {
        return lines;
    }

    private void update() {
        applyMask(sourceText);
        layout(null, false, 0);
    }

    private void applyMask(String text) {
        preparedText = text;
        if (maskChar == NO_MASK) {
            renderText = text;
        } else {
            final char[] chars = text.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                if (!isLineBreak(chars[i])) {
                    chars[i] = maskChar;
                }
            }
            renderText = new String(chars);
        }
    }

    private boolean isLineBreak(char c) {
        return c == LINE_BREAK || (c == TEXT_LINE_BREAK && !textEditable);
    }

    /**
     * Without a paint the lines follow the line breaks only and have no width.
     */
    private void layout(TextPaint paint, boolean wordWrap, int maxWidth) {
        final int cursorOffset = getCursorOffset();

        lines.clear();
        textWidth = 0f;
        final String text = renderText;
        final int length = text.length();
        int start = 0;
        for (int i = 0; i <= length; i++) {
            if (i == length || isLineBreak(text.charAt(i))) {
                addLines(text, start, i, paint, wordWrap && paint != null && maxWidth > 0, maxWidth);
                start = i + 1;
            }
        }

        setCursorOffset(cursorOffset);
    }

    private void addLines(String text, int start, int end, TextPaint paint, boolean wrap, int maxWidth) {
        while (true) {
            final float width = paint == null ? 0f : paint.measureText(text, start, end);
            if (!wrap || width <= maxWidth) {
                addLine(start, end, width);
                return;
            }

            final int fitting = paint.breakText(text, start, end, true, maxWidth, null);
            int breakAt = -1;
            for (int i = Math.min(start + fitting, end - 1); i > start; i--) {
                if (text.charAt(i) == ' ') {
                    breakAt = i;
                    break;
                }
            }
            if (breakAt < 0) {
                for (int i = start + Math.max(fitting, 1); i < end; i++) {
                    if (text.charAt(i) == ' ') {
                        breakAt = i;
                        break;
                    }
                }
            }
            if (breakAt < 0) {
                addLine(start, end, width);
                return;
            }

            addLine(start, breakAt, paint.measureText(text, start, breakAt));
            start = breakAt + 1;
        }
    }

    private void addLine(int start, int end, float width) {
        lines.add(new Line(start, end, width));
        if (width > textWidth) {
            textWidth = width;
        }
    }

    /**
     * The character position of the cursor in the current lines, or -1 for the row after the last
     * line. A column past the end of its line counts as the line end. Before the first layout the
     * cursor is at the start.
     */
    private int getCursorOffset() {
        if (lines.isEmpty()) {
            return 0;
        }
        if (cursorRow >= lines.size()) {
            return -1;
        }
        final Line line = lines.get(Math.max(cursorRow, 0));
        return line.start + Math.max(0, Math.min(cursorColumn, line.end - line.start));
    }

    private void setCursorOffset(int offset) {
        if (offset < 0) {
            cursorRow = lines.size();
            return;
        }
        offset = Math.min(offset, renderText.length());
        for (int row = 0; row < lines.size(); row++) {
            final Line line = lines.get(row);
            if (offset <= line.end) {
                cursorRow = row;
                cursorColumn = Math.max(0, offset - line.start);
                return;
            }
        }
        final int lastRow = lines.size() - 1;
        final Line lastLine = lines.get(lastRow);
        cursorRow = lastRow;
        cursorColumn = lastLine.end - lastLine.start;
    }

    private static String replaceLevelTokens(String text, ButtonModel buttonModel) {
        final int value = (int) buttonModel.getLevelValue();
        final int low = buttonModel.getRangeLow();
        final int high = buttonModel.getRangeHigh();
        final StringBuilder builder = new StringBuilder(text.length() + 8);
        final int length = text.length();
        for (int i = 0; i < length; i++) {
            final char c = text.charAt(i);
            if (c != TOKEN_MARK || i + 1 >= length) {
                builder.append(c);
                continue;
            }
            final char token = text.charAt(i + 1);
            switch (token) {
                case 'V':
                    builder.append(value);
                    break;
                case 'P':
                    if (high != low) {
                        builder.append((value - low) * 100 / (high - low));
                    } else {
                        builder.append(c).append(token);
                    }
                    break;
                case 'L':
                    builder.append(low);
                    break;
                case 'H':
                    builder.append(high);
                    break;
                case 'A':
                    builder.append(value - low);
                    break;
                case 'R':
                    builder.append(high - low);
                    break;
                case 'S':
                    builder.append(buttonModel.getButtonType() == ButtonType.BARGRAPH ? 1 : buttonModel.getStateIndex() + 1);
                    break;
                case TOKEN_MARK:
                    builder.append(TOKEN_MARK);
                    break;
                default:
                    builder.append(c);
                    continue;
            }
            i++;
        }
        return builder.toString();
    }
}
