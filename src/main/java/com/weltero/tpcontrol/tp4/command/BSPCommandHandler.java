package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * BSP (Button Size and Position)
 * <pre>
 * Moves and sizes one or more buttons. The edges are inclusive, so left 10 and right 109 give a
 * width of 100. Buttons narrower or lower than 4 are left as they are.
 *
 * ^BSP-&lt;addresses&gt;,&lt;left&gt;,&lt;top&gt;,&lt;right&gt;,&lt;bottom&gt;
 * Example: ^BSP-1,10,20,109,59
 * </pre>
 */
public final class BSPCommandHandler extends ButtonModelCommandHandler {
    private static final Pattern EDGES_PATTERN =
            Pattern.compile(INTEGER + COMA + INTEGER + COMA + INTEGER + COMA + INTEGER);

    private int[] edges;

    @Override
    public void parse(String command, short port, Tp4Player tp4Player) {
        super.parse(command, port, tp4Player);
        edges = null;
        if (value != null) {
            Matcher matcher = EDGES_PATTERN.matcher(value);
            if (matcher.find()) {
                try {
                    edges = new int[4];
                    for (int i = 0; i < 4; i++) {
                        edges[i] = Integer.parseInt(matcher.group(i + 1));
                    }
                } catch (NumberFormatException ex) {
                    // a number too large for an int
                    edges = null;
                }
            }
        }
    }

    @Override
    public void execute(Tp4Player tp4Player) {
        if (edges != null) {
            super.execute(tp4Player);
        }
    }

    @Override
    protected void performAction(ButtonModel buttonModel) {
        buttonModel.setDimensions(edges[0], edges[1], edges[2], edges[3]);
    }
}
