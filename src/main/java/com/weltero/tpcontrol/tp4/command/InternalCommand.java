/*
 * Groups static methods that take a port and a code together with a level, a channel value or a
 * text; as shown, their bodies do no work.
 */
package com.weltero.tpcontrol.tp4.command;

public class InternalCommand
{
    public static void changeLevelValue(short port, short code, int level) {
    }

    public static void changeChannel(short port, short code, int level) {
    }

    public static void changeAddressText(short port, short code, String text) {
    }
}
