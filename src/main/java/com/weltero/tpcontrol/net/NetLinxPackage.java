/*
 * Holds the decoded fields of one NetLinx message, with header fields for protocol, command,
 * length, flags, source and destination addresses, hop count and message id, plus payload fields
 * for channel, level, command text and date-time. Only the fields that fit a given message type
 * are meaningful. toString dumps all of them for logging.
 */
package com.weltero.tpcontrol.net;

final class NetLinxPackage {

    public byte protocolId;
    /**
     * Stored as a signed short, so a command such as 0x8001 is negative and toString prints it as
     * ffff8001.
     */
    public short msgCmd;
    public int dataLength;
    public short flags;
    public short dstSystem;
    public short dstDevice;
    public short dstPort;
    public short srcSystem;
    public short srcDevice;
    public short srcPort;
    public byte hopCount;
    public short msgId;
    public short device;
    public short port;
    public short system;
    public short channel;
    public short level;
    public int levelValue;
    public String command;

//    Date time ------------------------------------
    public int month;
    public int monthDay;
    public int year;
    public int hours;
    public int minutes;
    public int seconds;
    public int weekDay;

// Overrides --------------------------------------------------
    @Override
    public String toString() {
        // msgCmd is printed in hex and the command string in quotes; all other fields are printed
        // in decimal.
        return "NetLinxPackage{" +
                "protocolId=" + protocolId +
                ", msgCmd=" + Integer.toHexString(msgCmd) +
                ", dataLength=" + dataLength +
                ", flags=" + flags +
                ", dstSystem=" + dstSystem +
                ", dstDevice=" + dstDevice +
                ", dstPort=" + dstPort +
                ", srcSystem=" + srcSystem +
                ", srcDevice=" + srcDevice +
                ", srcPort=" + srcPort +
                ", hopCount=" + hopCount +
                ", msgId=" + msgId +
                ", device=" + device +
                ", port=" + port +
                ", system=" + system +
                ", channel=" + channel +
                ", level=" + level +
                ", levelValue=" + levelValue +
                ", command='" + command + '\'' +
                ", month=" + month +
                ", monthDay=" + monthDay +
                ", year=" + year +
                ", hours=" + hours +
                ", minutes=" + minutes +
                ", seconds=" + seconds +
                ", weekDay=" + weekDay +
                '}';
    }

}
