package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.utils.ModelsHelper;
import com.weltero.tpcontrol.utils.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ^ANI -- Runs a state animation on the addressed buttons: "^ANI-codes,start,end,time", for
 * example "^ANI-1,1,3,10". States are numbered from 1; the time is in tenths of a second, so 10
 * runs the animation over one second.
 */
public final class ANICommandHandler implements CommandHandler {
    private static final Pattern pattern = Pattern.compile(
            "([\\.&0-9]+)\\s*,\\s*([\\.&0-9]+)\\s*,\\s*([\\.&0-9]+)\\s*,\\s*([\\.&0-9]+)");

    private final HashSet<Short> codeRange = new HashSet<>();
    private short port;
    private int startState;
    private int endState;
    private int time;

    @Override
    public void parse(String command, short port, Tp4Player tp4Player) {
        this.port = port;
        // Cleared first, so a command that does not match animates nothing.
        codeRange.clear();
        if (command != null) {
            Matcher m = pattern.matcher(command);
            if (m.find() && m.groupCount() == 4) {
                try {
                    startState = Integer.parseInt(m.group(2));
                    endState = Integer.parseInt(m.group(3));
                    time = Integer.parseInt(m.group(4));
                    CommandHelper.getRange(m.group(1), codeRange);
                } catch (NumberFormatException e) {
                    Logger.w(e.toString());
                }
            }
        }
    }

    @Override
    public void execute(final Tp4Player tp4Player) {
        if (codeRange.isEmpty()) {
            return;
        }
        final ArrayList<ButtonModel> buttons = new ArrayList<>();
        for (Short addressCode : codeRange) {
            ArrayList<ButtonModel> models = tp4Player.tp4Project.buttonModels
                    .get(ModelsHelper.createPortCode(port, addressCode));
            if (models != null) {
                buttons.addAll(models);
            }
        }
        // State indexes are 0-based in the model, and the animator takes milliseconds.
        final int state0 = startState - 1;
        final int state1 = endState - 1;
        final int millis = time * ModelsHelper.TO_MILLISECONDS_FACTOR;
        // Animators run on the UI thread.
        tp4Player.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ButtonModel button : buttons) {
                    tp4Player.stateAnimationManager.getStateAnimator(button)
                            .animate(state0, state1, millis, tp4Player);
                }
            }
        });
    }
}
