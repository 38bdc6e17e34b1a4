package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.command.bmfdatacommand.BMFDataCommand;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * BMF (Button Modify Fields)
 * <pre>
 * Changes several properties of one or more button states at once. The data is a run of
 * %-codes, each followed by its value (see BMFDataCommand), for example %T text, %CF fill color,
 * %SW show.
 *
 * ^BMF-&lt;addresses&gt;,&lt;states&gt;,&lt;data&gt;
 * Example: ^BMF-1,0,%THello%CFRed%SW1
 * </pre>
 */
public final class BMFCommandHandler extends RangedStatedCommandHandler {

    /**
     * A '%', capital letters, then everything up to the next '%': "%THi%OP128" gives "%THi" and
     * "%OP128".
     */
    static final Pattern DATA_PATTERN = Pattern.compile("(%[A-Z]+[^%]*)");

    private final ArrayList<String> parts = new ArrayList<>();

    @Override
    public void parse(String command, short port, Tp4Player tp4Player) {
        super.parse(command, port, tp4Player);
        parts.clear();
        if (value != null) {
            splitData(value, parts);
        }
    }

    @Override
    protected void performAction(BaseModel model, Tp4Player player) {
        for (String part : parts) {
            BMFDataCommand.execute(part, model, statesRange, player, false);
        }
    }

    /**
     * Replaces the contents of parts with the %-code parts of data, in their order.
     */
    static void splitData(String data, ArrayList<String> parts) {
        parts.clear();
        Matcher matcher = DATA_PATTERN.matcher(data);
        while (matcher.find()) {
            parts.add(matcher.group(1));
        }
    }
}
