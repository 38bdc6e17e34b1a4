package com.weltero.tpcontrol.net.nl;

import java.io.IOException;
import java.util.Date;

/**
 * Interface to connection to NetLinx**/
public interface NLConnectionListener {
    /**
     * Called when a connection to the master is established.
     */
    void onConnected();

    /**
     * Called when a connection to the master is closed
     */
    void onDisconnected();

    /**
     * Called when the connection has been aborted due to an exceptional situation.
     *
     * @param ex The exception that caused the problem.
     */
    void onConnectionAborted(IOException ex);

    /**
     * Called when master info was received from a NetLinx master.
     *
     * @param deviceName the master info
     */
    void onMasterInfoArrived(String deviceName);

    /**
     * Called after a time packet was received from a NetLinx master
     *
     * @param hours    the current hour
     * @param minutes  the current minute
     * @param seconds  the current second
     * @param month    the current month
     * @param monthDay the current day of the month
     * @param weekDay  the current day of the week
     * @param year     the current year
     */
    void onTimeArrived(int hours, int minutes, int seconds, int month, int monthDay, int weekDay, int year);

    /**
     * Called after an LED state change package was received from a NetLinx master
     *
     * @param led true = change to on, false = change to off
     * @param out second LED status flag
     */
    void onLedStatus(boolean led, boolean out);

    /**
     * Called after a NetLinx normal channel command byte was received
     *
     * @param channel the channel that was changed
     * @param on      true = on, false = off
     */
    void onChannelChange(Integer channel, boolean on);

    /**
     * Called after a NetLinx Level value command was received
     *
     * @param level the level that was changed
     * @param value the level value that was changed
     */
    void onLevelChange(Integer level, int value);

    /**
     * Called after a command was received
     * @param cmd The custom event command.
     * @param content The custom event content string
     */
    void onCommandArrived(String content, short cmd);

    /**
     * Called with one file or directory entry: its name, whether it is a directory, its date and
     * its size.
     */
    void onFileInfoReceived(String name, boolean isDir, Date date, int size);

    /**
     * Called when the named file has been received completely.
     */
    void onFileReceived(String name);

    /**
     * Called when the transfer of the named file fails. The reason gives the NAK cause.
     */
    void onFileTransferFail(String name, NLProtocolConstants.FileNakReason reason);

    /**
     * Called as the transfer of the named file advances. percent is the share done so far.
     */
    void onFileTransferProgress(String name, int percent);

    /**
     * Called with the outcome of authorization. true means it was granted.
     */
    void onAuthorized(boolean result);
}
