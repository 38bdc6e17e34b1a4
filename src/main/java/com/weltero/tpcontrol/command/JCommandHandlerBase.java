/*
 * Shares J_OPTIONS, a regex of three optional comma-separated numbers, the first a single digit.
 */
package com.weltero.tpcontrol.command;

public abstract class JCommandHandlerBase extends TextOptionalCommandHandlerBase {
    static final String J_OPTIONS = "([0-9])?\\s*,?\\s*([0-9]+)?\\s*,?\\s*([0-9]+)?";

}
