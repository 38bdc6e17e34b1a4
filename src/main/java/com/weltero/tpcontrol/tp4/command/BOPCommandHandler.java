package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.StateModel;

/**
 * BOP (Button Opacity)
 * <pre>
 * Sets the overall opacity of one or more button states, 0 (invisible) to 255 (opaque). A leading
 * '#' reads the value as hex.
 *
 * ^BOP-&lt;addresses&gt;,&lt;states&gt;,&lt;opacity&gt;
 * Example: ^BOP-1,0,128  or  ^BOP-1,0,#80
 * </pre>
 */
public final class BOPCommandHandler extends RangedStatedCommandHandler {
    private int opacity;

    @Override
    public void parse(String command, short port, Tp4Player tp4Player) {
        super.parse(command, port, tp4Player);
        opacity = parseOpacity(value);
    }

    @Override
    public void execute(Tp4Player tp4Player) {
        // -1 marks a missing or out-of-range value.
        if (opacity != -1) {
            super.execute(tp4Player);
        }
    }

    @Override
    protected void performAction(BaseModel model, Tp4Player player) {
        // The model keeps opacity as 0..1; StateModel.getOpacityAsByte is the inverse.
        float alpha = opacity / 255f;
        if (statesRange.contains((short)0)) {
            model.setOpacity(alpha);
        } else {
            for (Short stateNumber : statesRange) {
                StateModel stateModel = model.getState(stateNumber - 1);
                if (stateModel != null) {
                    stateModel.setOpacity(alpha);
                }
            }
        }
    }

    /**
     * Reads "128" or "#80" and returns 0..255, or -1 when the text is missing, unparsable or out of
     * range.
     */
    public static int parseOpacity(String text) {
        int result = -1;
        if (text != null) {
            String s = text.trim();
            int radix = 10;
            if (s.startsWith("#")) {
                s = s.substring(1);
                radix = 16;
            }
            try {
                result = Integer.parseInt(s, radix);
            } catch (NumberFormatException ignored) {
            }
        }
        return result >= 0 && result <= 255 ? result : -1;
    }
}
