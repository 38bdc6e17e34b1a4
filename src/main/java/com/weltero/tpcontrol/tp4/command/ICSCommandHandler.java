/*
 * Parses an intercom setup command into an IP address, a transmit port, a receive port and an
 * optional mode, then passes them to the player's intercom manager as a new Config. execute reads
 * the fields that the last parse left, so parse must run first. Each parse clears all four fields
 * before it reads anything, so a missing or bad argument reaches the Config as null instead of
 * keeping a value from an earlier command.
 */
package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.manager.intercom.Config;
import com.weltero.tpcontrol.utils.Logger;

public final class ICSCommandHandler implements CommandHandler
{
    private String ipAddress;
    private Integer transmitPort;
    private Integer receivePort;
    private Integer mode;

    @Override
    public void parse(String command, short port, final Tp4Player tp4Player)
    {
        ipAddress = null;
        transmitPort = null;
        receivePort = null;
        mode = null;
        if(command != null)
        {
            // substring(5) skips the five-character command prefix, and removing every space lets
            // arguments be written with or without padding, so "host, 5000, 5001, 2" splits into
            // four parts.
            String args = command.substring(5).replaceAll(" ", "");
            final String[] params = args.split(",");
            // With fewer than three parts, every field stays null.
            if (params.length >= 3)
            {
                ipAddress = params[0];

                // Each number is parsed in its own try block, so one bad value nulls only its own
                // field: "host,abc,5001" gives a null transmitPort but a receivePort of 5001.
                try
                {
                    transmitPort = Integer.valueOf(params[1]);
                }
                catch (NumberFormatException e)
                {
                    Logger.w(e.toString());
                }

                try
                {
                    receivePort = Integer.valueOf(params[2]);
                }
                catch (NumberFormatException e)
                {
                    Logger.w(e.toString());
                }

                // The mode is an optional fourth part, and any parts after the fourth are ignored.
                if (params.length > 3)
                {
                    try
                    {
                        mode = Integer.valueOf(params[3]);
                    }
                    catch (NumberFormatException e)
                    {
                        Logger.w(e.toString());
                    }
                }
            }
        }
    }

    @Override
    public void execute(final Tp4Player tp4Player)
    {
        Logger.i("ICS command ip=%s, transmitPort=%s, receivePort=%s, mode=%s", ipAddress, transmitPort, receivePort, mode);
        tp4Player.intercomManager.setConfig(new Config(ipAddress, transmitPort, receivePort, mode));
    }
}
