/*
 * Holds the fields of one NetLinx package as plain public mutable fields with no validation, so
 * whoever fills or reads it decides which fields apply to a given msgCmd. Apart from toString it
 * has no behavior, and the class is final and package-private.
 */
package com.weltero.tpcontrol.net.nl;

final class NLPackage {
    /**
     * Indicates the kind of protocol used when receiving a package.
     **/
    public byte protocolId;
    public short msgCmd;
    public short dstSystem;
    public short dstDevice;
    public short dstPort;
    public short system;
    public short device;
    public short port;
    public int dataLength;
    public short flags;
    public byte hopCount;
    /**
     * Both address arrays are final with fixed lengths of 4 and 6 bytes, so callers write into
     * them rather than replacing them.
     */
    public final byte[] masterIpv4Address = new byte[4];
    public final byte[] masterMacAddress = new byte[6];
    public int dirSize;
    public boolean isFile;
    public String dirPath;
    public short channel;
    public short level;
    public int levelValue;
    public boolean led;
    public String command;
    public short msgId;
    public boolean isEncrypted;
    public int year;
    public int month;
    public int monthDay;
    public int weekDay;
    public int hours;
    public int minutes;
    public int seconds;
    public final byte[] encArray = new byte[16];
    public int dirTotalEntries;
    public int dirEntryNumber;
    public int dirFunction;
    public int fileFunction;
    public short fileError;
    /**
     * Unlike the address arrays, this 2000-byte buffer is not final and may be replaced by an
     * array of another size.
     */
    public byte[] fileData = new byte[2000];
    public int fileType;
    public int fileSize;
    public int fileTimeout;
    public int dirYear;
    public byte dirMonth;
    public byte dirDay;
    public byte dirHour;
    public byte dirMinute;
    public byte dirSecond;

    @Override
    public String toString() {
        // Only the protocol, command and addressing fields are printed; msgCmd is widened to int
        // before hex formatting, so (short)0x8001 prints as ffff8001 while 0x0097 prints as 97.
        return "NetLinxPackage{" +
                "protocolId=" + protocolId +
                ", msgCmd=0x" + Integer.toHexString(msgCmd) +
                ", dstSystem=" + dstSystem +
                ", dstDevice=" + dstDevice +
                ", dstPort=" + dstPort +
                ", device=" + device +
                ", port=" + port +
                ", system=" + system +
                '}';
    }
}
