/*
 * Routes incoming command strings to their Command handlers through a case-insensitive prefix map,
 * and only while the executor is started. start also dispatches any startup command read from the
 * preferences.
 */
package com.weltero.tpcontrol.tp4.command;

import android.content.Context;
import android.text.TextUtils;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.manager.Manager;

import java.util.Comparator;
import java.util.TreeMap;

public final class CommandExecutor implements Manager {
    public CommandExecutor(Tp4Player tp4Player) {
        this.tp4Player = tp4Player;
        // A lookup matches when the first rhs.length() characters of the command equal rhs,
        // ignoring case, so get("^TXT-5,0,Hi") finds the ^TXT- entry. A registered string that
        // begins with another registered string could compare equal to it on put.
        this.commandMap = new TreeMap<>(new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return lhs.length() < rhs.length() ? lhs.compareToIgnoreCase(rhs) : lhs.substring(0, rhs.length()).compareToIgnoreCase(rhs);
            }
        });
        for (Command command : Command.values()) {
            commandMap.put(command.getString(), command);
        }
    }

    @Override
    public void start(Context context) {
        isRunning = true;

        // Dispatched after isRunning is set, because processCommand ignores everything while
        // stopped.
        String cmd = Application.getPreferences().getAndResetStartupCommand();
        if (!TextUtils.isEmpty(cmd)) {
            processCommand(cmd, (short) 0);
        }
    }

    @Override
    public void stop() {
        isRunning = false;
    }

    public void processCommand(String cmd, short hId) {
        if (isRunning) {
            Command command = commandMap.get(cmd);
            if (command != null) {
                CommandHandler handler = command.getHandler();
                // parse fills the handler's fields and execute acts on them. Unmatched commands
                // are dropped without any message.
                handler.parse(cmd, hId, tp4Player);
                handler.execute(tp4Player);
            }
        }
    }

    private final Tp4Player tp4Player;
    private final TreeMap<String, Command> commandMap;
    private boolean isRunning;
}
