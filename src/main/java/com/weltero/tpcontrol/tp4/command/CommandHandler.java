/*
 * Two-step contract for command handlers, parse then execute, plus shared regex fragments for
 * building command patterns.
 */
package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;

public interface CommandHandler {
    String COMA = "\\s*,\\s*";
    String COMA_MAYBE = "\\s*,?";
    String RANGE = "([\\.&0-9]+)";
    String INTEGER = "(\\d+)";
    String POTENTIAL_SIGNED_INTEGER = "([+-]?\\s*[a-fA-F0-9]+)";
    String TEXT = "(.*)";

    public void parse(String cmd, short hId, Tp4Player player);

    public void execute(Tp4Player player);
}
