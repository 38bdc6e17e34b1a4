/*
 * Builds the binary frames the app sends over the NL link, each returned as a ByteBuffer ready to
 * write. Every public builder takes a buffer from NLPackageProvider and clears the shared
 * checksum. It then writes the common 20-byte header through writeHeaderData and appends its own
 * command code and fields, feeding each checksummed value to CHECKSUM_CALCULATOR as it goes. It
 * ends with writeFooterData, which back-fills the length and appends the sum. The routing fields,
 * message counter, device address and device id are static state set by reset and setup and read
 * by every builder, so those calls must come before frames that need the right addresses. encrypt
 * can then wrap a finished frame in a 13-byte outer header, pass it through crypt and append a
 * byte sum.
 */
package com.weltero.tpcontrol.net.nl;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.net.Bar;
import com.weltero.tpcontrol.net.TPCNetworkInfo;
import com.weltero.tpcontrol.tp4.manager.PortCodeConstants;
import com.weltero.tpcontrol.utils.StringUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;

/**
 * Has only static members and a private constructor, so all builders share one set of header
 * fields; a change through reset or setup affects every frame built afterwards.
 */
final class NLPackageFactory implements NLProtocolConstants, PortCodeConstants {

    /**
     * Sent as a 4-byte int at the end of the frame built by fileTransmitResponse.
     */
    public static final int DEFAULT_TRANSFER_TIMEOUT = 60000;

    /**
     * Shared by every frame builder. The builders that use it are synchronized, so a frame built on
     * one thread (a ping reply on the reader thread) can't mix its sum into one built on another.
     */
    private static final ChecksumCalculator CHECKSUM_CALCULATOR;
    /**
     * Scratch space for getNLString. The constructor's capacity is only a starting size, since
     * StringBuilder grows as text is appended.
     */
    private static final StringBuilder STRING_BUILDER;
    /**
     * Four bytes written by writeExtendedAddress; reset fills them from the caller's array, and
     * until then they hold Java's default zero bytes.
     */
    private static final byte[] DEVICE_ADDRESS;
    /**
     * Escaped byte forms of the fixed identity strings that createDeviceInfo sends, built once
     * when the class loads.
     */
    private static final byte[] serialNumber;
    private static final byte[] manufacture;
    private static final byte[] deviceId;
    private static final byte[] version;

    /**
     * Incremented in writeHeaderData before each header, so the first frame carries 1; the short
     * increment wraps from 32767 to -32768.
     */
    private static short msgId;
    /**
     * Sent by createDeviceInfo and createPingResponse; it is picked by reset from the stored
     * device type and stays 0 until reset runs.
     */
    private static short deviceAmxId;

    /**
     * Routing fields copied into every header; reset restores the defaults set below and setup
     * overwrites them. srcSystem and srcDevice are also repeated inside many command bodies and in
     * the outer header from encrypt.
     */
    private static short dstSystem;
    private static short dstDevice;
    private static short dstPort;
    private static short srcSystem;
    private static short srcDevice;
    private static short srcPort;

    static {
        CHECKSUM_CALCULATOR = new ChecksumCalculator();
        // Must be created before the getNLString calls below, which write into it during class
        // initialisation.
        STRING_BUILDER = new StringBuilder(Math.max(MAX_COMMAND_SIZE, MAX_STRING_SIZE));
        DEVICE_ADDRESS = new byte[4];
        serialNumber = getNLString("0000000000000000");
        manufacture = getNLString("TPControl");
        // Reading resources here means the application context must already be available when the
        // class is first loaded.
        deviceId = getNLString(Application.getContext().getString(R.string.model_name));
        version = getNLString("v" + Application.getContext().getString(R.string.current_version));

        dstSystem = 0x00;
        dstDevice = 0x00;
        dstPort = 0x01;
        srcSystem = 0x00;
        srcDevice = 0x00;
        srcPort = 0x01;
    }

    private NLPackageFactory() {
    }

    /**
     * Escapes each character above 0x7E as a dollar sign and its uppercase hex code, so 'é' (0xE9)
     * becomes the three characters $E9, and 0x20AC becomes $20AC. Characters at or below 0x7E pass
     * through unchanged, and the result is encoded with StringUtils.LATIN1_CHARSET. Synchronized
     * because STRING_BUILDER is shared; the builders already hold the same class lock, which Java
     * lets them re-enter. A null argument throws NullPointerException at length().
     */
    private static synchronized byte[] getNLString(final String originString) {
        // Emptied first so text from the previous call is not carried into this one.
        STRING_BUILDER.setLength(0);
        final int length = originString.length();
        for (int i = 0; i < length; i++) {
            final char character = originString.charAt(i);
            if (character > 0x7E) {
                STRING_BUILDER.append(String.format("$%02X", (int) character));
            } else {
                STRING_BUILDER.append(character);
            }
        }
        return STRING_BUILDER.toString().getBytes(StringUtils.LATIN1_CHARSET);
    }

    /**
     * Writes the bytes as given, with no length prefix or terminator, and adds each one to the
     * running checksum; callers write any length field or trailing zero themselves.
     */
    private static void writeString(final ByteBuffer buffer, final byte[] str) {
        for (byte aStr: str) {
            CHECKSUM_CALCULATOR.addByte(aStr);
            buffer.put(aStr);
        }
    }

    /**
     * Most builders use this form; createDeviceIdRequest, fileTransmitResponse and ackFile pass
     * their own flag values, and createDeviceInfo picks one by its argument.
     */
    private static void writeHeaderData(final ByteBuffer buffer) {
        writeHeaderData(buffer, (short) 0x0300);
    }

    /**
     * Clears the buffer so writing starts at index 0, then writes 20 bytes: protocol id (1),
     * length placeholder (2), flags (2), destination system, device and port (6), source system,
     * device and port (6), hop count (1) and message id (2). Every field except the placeholder
     * goes into the checksum. The caller must clear the checksum first, since this method only
     * adds to it.
     */
    private static void writeHeaderData(final ByteBuffer buffer, short flags) {
        ((Buffer) buffer).clear();

        CHECKSUM_CALCULATOR.addByte(ICSP_PROTOCOL_ID);
        buffer.put(ICSP_PROTOCOL_ID);

        // Placeholder at index 1 that writeFooterData fills once the body length is known; it is
        // left out of the checksum here because the footer adds the real value.
        buffer.putShort((short) 0);

        CHECKSUM_CALCULATOR.addShort(flags);
        buffer.putShort(flags);

        CHECKSUM_CALCULATOR.addShort(dstSystem);
        buffer.putShort(dstSystem);

        CHECKSUM_CALCULATOR.addShort(dstDevice);
        buffer.putShort(dstDevice);

        CHECKSUM_CALCULATOR.addShort(dstPort);
        buffer.putShort(dstPort);

        CHECKSUM_CALCULATOR.addShort(srcSystem);
        buffer.putShort(srcSystem);

        CHECKSUM_CALCULATOR.addShort(srcDevice);
        buffer.putShort(srcDevice);

        CHECKSUM_CALCULATOR.addShort(srcPort);
        buffer.putShort(srcPort);

        CHECKSUM_CALCULATOR.addByte(DEFAULT_HOP_COUNT);
        buffer.put(DEFAULT_HOP_COUNT);

        // Incremented before writing, so consecutive frames carry ids 1, 2, 3 and so on; it is
        // only reached from synchronized builders, so threads take turns on the counter.
        ++msgId;

        CHECKSUM_CALCULATOR.addShort(msgId);
        buffer.putShort(msgId);
    }

    /**
     * Must run last, after every body field. dataSize counts the bytes after the first three
     * (protocol id and length field) up to the current end, without the checksum byte. For
     * commandRequestCurrentTimeDate the body ends at position 22, giving 19, and the checksum byte
     * lands at index 22. The flip leaves position 0 and limit 23, ready for sending or for
     * encrypt.
     */
    private static void writeFooterData(final ByteBuffer buffer) {
        final int dataSize = buffer.position() - 3;

        CHECKSUM_CALCULATOR.addShort(dataSize);
        // The absolute put at index 1 leaves the position unchanged, so the checksum byte still
        // goes at the end.
        buffer.putShort(1, (short) dataSize);
        // The sum is read after the length has been added, so it covers the back-filled length
        // too.
        buffer.put(CHECKSUM_CALCULATOR.getCheckSum());

        ((Buffer) buffer).flip();
    }

    /**
     * Writes six bytes, all added to the checksum: 0x02, 0x04, then the four DEVICE_ADDRESS bytes.
     */
    private static void writeExtendedAddress(final ByteBuffer buffer) {
        CHECKSUM_CALCULATOR.addByte((byte) 0x02);
        buffer.put((byte) 0x02);

        CHECKSUM_CALCULATOR.addByte((byte) 0x04);
        buffer.put((byte) 0x04);

        for (byte aDEVICE_ADDRESS: DEVICE_ADDRESS) {
            CHECKSUM_CALCULATOR.addByte(aDEVICE_ADDRESS);
            buffer.put(aDEVICE_ADDRESS);
        }
    }

    public static synchronized ByteBuffer createParametricInfoEOT() {
        // writeHeaderData clears whatever buffer getPackage returns, so any earlier position or
        // limit is dropped.
        final ByteBuffer buffer = NLPackageProvider.getPackage();

        // Cleared before the header so the sum from an earlier frame does not carry into this one;
        // every builder does the same.
        CHECKSUM_CALCULATOR.clear();

        writeHeaderData(buffer);

        CHECKSUM_CALCULATOR.addShort(COMMAND_PARAMETRIC_INFO_EOT);
        buffer.putShort(COMMAND_PARAMETRIC_INFO_EOT);

        CHECKSUM_CALCULATOR.addShort(srcDevice);
        buffer.putShort(srcDevice);

        CHECKSUM_CALCULATOR.addShort(srcSystem);
        buffer.putShort(srcSystem);

        writeFooterData(buffer);

        return buffer;
    }

    /**
     * The smallest frame here: header plus command code only, 23 bytes after the footer.
     */
    public static synchronized ByteBuffer commandRequestCurrentTimeDate() {
        final ByteBuffer buffer = NLPackageProvider.getPackage();

        CHECKSUM_CALCULATOR.clear();

        writeHeaderData(buffer);

        CHECKSUM_CALCULATOR.addShort(COMMAND_REQUEST_TIME_DATE);
        buffer.putShort(COMMAND_REQUEST_TIME_DATE);

        writeFooterData(buffer);

        return buffer;
    }

    /**
     * Body order is command, source device, port, source system, level count. The receiver reads
     * fields by position, so reordering these lines changes the frame.
     */
    public static synchronized ByteBuffer createLevelCount(final short port, final short levelCount) {
        final ByteBuffer buffer = NLPackageProvider.getPackage();

        CHECKSUM_CALCULATOR.clear();

        writeHeaderData(buffer);

        CHECKSUM_CALCULATOR.addShort(COMMAND_LEVEL_COUNT);
        buffer.putShort(COMMAND_LEVEL_COUNT);

        CHECKSUM_CALCULATOR.addShort(srcDevice);
        buffer.putShort(srcDevice);

        CHECKSUM_CALCULATOR.addShort(port);
        buffer.putShort(port);

        CHECKSUM_CALCULATOR.addShort(srcSystem);
        buffer.putShort(srcSystem);

        CHECKSUM_CALCULATOR.addShort(levelCount);
        buffer.putShort(levelCount);

        writeFooterData(buffer);

        return buffer;
    }

    /**
     * After the level code come the LEVEL_TYPES_COUNT byte, the eight type bytes listed below and
     * a final 0x10 byte, all added to the checksum.
     */
    public static synchronized ByteBuffer createLevelSize(final short port, final short levelCode) {
        final ByteBuffer buffer = NLPackageProvider.getPackage();

        CHECKSUM_CALCULATOR.clear();

        writeHeaderData(buffer);

        CHECKSUM_CALCULATOR.addShort(COMMAND_LEVEL_SIZE);
        buffer.putShort(COMMAND_LEVEL_SIZE);

        CHECKSUM_CALCULATOR.addShort(srcDevice);
        buffer.putShort(srcDevice);

        CHECKSUM_CALCULATOR.addShort(port);
        buffer.putShort(port);

        CHECKSUM_CALCULATOR.addShort(srcSystem);
        buffer.putShort(srcSystem);

        CHECKSUM_CALCULATOR.addShort(levelCode);
        buffer.putShort(levelCode);

        CHECKSUM_CALCULATOR.addShort(LEVEL_TYPES_COUNT);
        buffer.put(LEVEL_TYPES_COUNT);

        CHECKSUM_CALCULATOR.addByte(LEVEL_VALUE_TYPE_BYTE);
        buffer.put(LEVEL_VALUE_TYPE_BYTE);

        CHECKSUM_CALCULATOR.addByte(LEVEL_VALUE_TYPE_CHAR);
        buffer.put(LEVEL_VALUE_TYPE_CHAR);

        CHECKSUM_CALCULATOR.addByte(LEVEL_VALUE_TYPE_INT);
        buffer.put(LEVEL_VALUE_TYPE_INT);

        CHECKSUM_CALCULATOR.addByte(LEVEL_VALUE_TYPE_SINT);
        buffer.put(LEVEL_VALUE_TYPE_SINT);

        CHECKSUM_CALCULATOR.addByte(LEVEL_VALUE_TYPE_ULONG);
        buffer.put(LEVEL_VALUE_TYPE_ULONG);

        CHECKSUM_CALCULATOR.addByte(LEVEL_VALUE_TYPE_LONG);
        buffer.put(LEVEL_VALUE_TYPE_LONG);

        CHECKSUM_CALCULATOR.addByte(LEVEL_VALUE_TYPE_FLOAT);
        buffer.put(LEVEL_VALUE_TYPE_FLOAT);

        CHECKSUM_CALCULATOR.addByte(LEVEL_VALUE_TYPE_DOUBLE);
        buffer.put(LEVEL_VALUE_TYPE_DOUBLE);

        CHECKSUM_CALCULATOR.addByte((byte) 0x10);
        buffer.put((byte) 0x10);

        writeFooterData(buffer);

        return buffer;
    }

    /**
     * Unlike the per-port builders, this one carries no port field: source device, source system,
     * then the count.
     */
    public static synchronized ByteBuffer createPortCount(final short portCount) {
        final ByteBuffer buffer = NLPackageProvider.getPackage();

        CHECKSUM_CALCULATOR.clear();

        writeHeaderData(buffer);

        CHECKSUM_CALCULATOR.addShort(COMMAND_PORT_COUNT);
        buffer.putShort(COMMAND_PORT_COUNT);

        CHECKSUM_CALCULATOR.addShort(srcDevice);
        buffer.putShort(srcDevice);

        CHECKSUM_CALCULATOR.addShort(srcSystem);
        buffer.putShort(srcSystem);

        CHECKSUM_CALCULATOR.addShort(portCount);
        buffer.putShort(portCount);

        writeFooterData(buffer);

        return buffer;
    }

    /**
     * Reports MAX_COMMAND_SIZE for the port after a single 0x01 byte; createStringSize below has
     * the same layout with MAX_STRING_SIZE.
     */
    public static synchronized ByteBuffer createCommandSize(final short port) {
        final ByteBuffer buffer = NLPackageProvider.getPackage();

        CHECKSUM_CALCULATOR.clear();

        writeHeaderData(buffer);

        CHECKSUM_CALCULATOR.addShort(COMMAND_COMMAND_SIZE);
        buffer.putShort(COMMAND_COMMAND_SIZE);

        CHECKSUM_CALCULATOR.addShort(srcDevice);
        buffer.putShort(srcDevice);

        CHECKSUM_CALCULATOR.addShort(port);
        buffer.putShort(port);

        CHECKSUM_CALCULATOR.addShort(srcSystem);
        buffer.putShort(srcSystem);

        CHECKSUM_CALCULATOR.addByte((byte) 0x01);
        buffer.put((byte) 0x01);

        CHECKSUM_CALCULATOR.addShort(MAX_COMMAND_SIZE);
        buffer.putShort(MAX_COMMAND_SIZE);

        writeFooterData(buffer);

        return buffer;
    }

    public static synchronized ByteBuffer createStringSize(final short port) {
        final ByteBuffer buffer = NLPackageProvider.getPackage();

        CHECKSUM_CALCULATOR.clear();

        writeHeaderData(buffer);

        CHECKSUM_CALCULATOR.addShort(COMMAND_STRING_SIZE);
        buffer.putShort(COMMAND_STRING_SIZE);

        CHECKSUM_CALCULATOR.addShort(srcDevice);
        buffer.putShort(srcDevice);

        CHECKSUM_CALCULATOR.addShort(port);
        buffer.putShort(port);

        CHECKSUM_CALCULATOR.addShort(srcSystem);
        buffer.putShort(srcSystem);

        CHECKSUM_CALCULATOR.addByte((byte) 0x01);
        buffer.put((byte) 0x01);

        CHECKSUM_CALCULATOR.addShort(MAX_STRING_SIZE);
        buffer.putShort(MAX_STRING_SIZE);

        writeFooterData(buffer);

        return buffer;
    }

    public static synchronized ByteBuffer createOutputChannelCount(final short port, final short count) {
        final ByteBuffer buffer = NLPackageProvider.getPackage();

        CHECKSUM_CALCULATOR.clear();

        writeHeaderData(buffer);

        CHECKSUM_CALCULATOR.addShort(COMMAND_OUTPUT_CHANNEL_COUNT);
        buffer.putShort(COMMAND_OUTPUT_CHANNEL_COUNT);

        CHECKSUM_CALCULATOR.addShort(srcDevice);
        buffer.putShort(srcDevice);

        CHECKSUM_CALCULATOR.addShort(port);
        buffer.putShort(port);

        CHECKSUM_CALCULATOR.addShort(srcSystem);
        buffer.putShort(srcSystem);

        CHECKSUM_CALCULATOR.addShort(count);
        buffer.putShort(count);

        writeFooterData(buffer);

        return buffer;
    }

    /**
     * Body: command, source device, port, source system, a 0x01 byte, a short byte count, and the
     * escaped text with no terminator. The count is taken after escaping, so "é" sends length 3
     * for "$E9". The short cast keeps only the low 16 bits of a longer length.
     */
    public static synchronized ByteBuffer createString(final short port, final String string) {
        final ByteBuffer buffer = NLPackageProvider.getPackage();

        CHECKSUM_CALCULATOR.clear();

        writeHeaderData(buffer);

        CHECKSUM_CALCULATOR.addShort(COMMAND_STRING);
        buffer.putShort(COMMAND_STRING);

        CHECKSUM_CALCULATOR.addShort(srcDevice);
        buffer.putShort(srcDevice);

        CHECKSUM_CALCULATOR.addShort(port);
        buffer.putShort(port);

        CHECKSUM_CALCULATOR.addShort(srcSystem);
        buffer.putShort(srcSystem);

        CHECKSUM_CALCULATOR.addByte((byte) 0x01);
        buffer.put((byte) 0x01);

        final byte[] str = getNLString(string);

        final short len = (short) str.length;
        CHECKSUM_CALCULATOR.addShort(len);
        buffer.putShort(len);

        writeString(buffer, str);

        writeFooterData(buffer);

        return buffer;
    }

    /**
     * Sent with header flags 0x0302. After the command come a zero short and the extended address,
     * with no source fields.
     */
    public static synchronized ByteBuffer createDeviceIdRequest() {
        final ByteBuffer buffer = NLPackageProvider.getPackage();

        CHECKSUM_CALCULATOR.clear();

        writeHeaderData(buffer, (short) 0x0302);

        CHECKSUM_CALCULATOR.addShort(COMMAND_DYNAMIC_DEVICE_ID_REQUEST);
        buffer.putShort(COMMAND_DYNAMIC_DEVICE_ID_REQUEST);

        CHECKSUM_CALCULATOR.addShort(0);
        buffer.putShort((short) 0);

        writeExtendedAddress(buffer);

        writeFooterData(buffer);

        return buffer;
    }

    /**
     * Same layout as createString but with COMMAND_COMMAND; the text is escaped by getNLString
     * before it is measured.
     */
    public static synchronized ByteBuffer createCommand(final short port, final String command) {
        final ByteBuffer buffer = NLPackageProvider.getPackage();

        CHECKSUM_CALCULATOR.clear();

        writeHeaderData(buffer);

        CHECKSUM_CALCULATOR.addShort(COMMAND_COMMAND);
        buffer.putShort(COMMAND_COMMAND);

        CHECKSUM_CALCULATOR.addShort(srcDevice);
        buffer.putShort(srcDevice);

        CHECKSUM_CALCULATOR.addShort(port);
        buffer.putShort(port);

        CHECKSUM_CALCULATOR.addShort(srcSystem);
        buffer.putShort(srcSystem);

        CHECKSUM_CALCULATOR.addShort((short) 0x0001);
        buffer.put((byte) 0x01);

        final byte[] cmd = getNLString(command);

        final short len = (short) cmd.length;
        CHECKSUM_CALCULATOR.addShort(len);
        buffer.putShort(len);

        writeString(buffer, cmd);

        writeFooterData(buffer);

        return buffer;
    }

    /**
     * isNewbee picks the header flags. The body holds source device and system, zero fields, a
     * short 1, the id chosen by reset, the 16-character serial and FWID. Then come the version,
     * model name and manufacture strings, each followed by a zero byte, and finally the extended
     * address.
     */
    public static synchronized ByteBuffer createDeviceInfo(boolean isNewbee) {
        final ByteBuffer buffer = NLPackageProvider.getPackage();

        CHECKSUM_CALCULATOR.clear();

        writeHeaderData(buffer, isNewbee ? (short) 0x0312 : (short) 0x0300);

        CHECKSUM_CALCULATOR.addShort(COMMAND_INFO);
        buffer.putShort(COMMAND_INFO);

        CHECKSUM_CALCULATOR.addShort(srcDevice);
        buffer.putShort(srcDevice);

        CHECKSUM_CALCULATOR.addShort(srcSystem);
        buffer.putShort(srcSystem);

        CHECKSUM_CALCULATOR.addShort((short) 0);
        buffer.putShort((short) 0);

        CHECKSUM_CALCULATOR.addByte((byte) 0);
        buffer.put((byte) 0);

        CHECKSUM_CALCULATOR.addByte((byte) 0);
        buffer.put((byte) 0);

        CHECKSUM_CALCULATOR.addShort((short) 1);
        buffer.putShort((short) 1);

        CHECKSUM_CALCULATOR.addShort(deviceAmxId);
        buffer.putShort(deviceAmxId);

        // The serial has no zero byte after it, unlike the three strings that follow.
        writeString(buffer, serialNumber);

        CHECKSUM_CALCULATOR.addShort(FWID);
        buffer.putShort(FWID);

        // Null terminators are written without being added to the checksum
        writeString(buffer, version);

        buffer.put((byte) 0x00);

        writeString(buffer, deviceId);

        buffer.put((byte) 0x00);

        writeString(buffer, manufacture);

        buffer.put((byte) 0x00);

        writeExtendedAddress(buffer);

        writeFooterData(buffer);

        return buffer;
    }

    /**
     * Body: a fixed code 1794, a short 1, and the caller's bytes exactly as given, with no length
     * field, escaping or terminator.
     */
    public static synchronized ByteBuffer create0702(final byte[] array) {
        final ByteBuffer buffer = NLPackageProvider.getPackage();

        CHECKSUM_CALCULATOR.clear();

        writeHeaderData(buffer);

        CHECKSUM_CALCULATOR.addShort((short) 1794);
        buffer.putShort((short) 1794);

        CHECKSUM_CALCULATOR.addShort((short) 1);
        buffer.putShort((short) 1);

        writeString(buffer, array);

        writeFooterData(buffer);

        return buffer;
    }

    /**
     * Reads the current settings from Application.getNetworkInfo() on each call. The body is the
     * command, a DHCP flag byte (1 or 0), then host, the given address, mask and gateway, each
     * escaped and followed by a zero byte. A null host, mask or gateway leaves just its zero byte,
     * so the four fields keep their order. A null ipAddress throws NullPointerException inside
     * getNLString.
     */
    public static synchronized ByteBuffer createIpAddress(final String ipAddress) {
        final ByteBuffer buffer = NLPackageProvider.getPackage();
        final TPCNetworkInfo tpcNetworkInfo = Application.getNetworkInfo();

        CHECKSUM_CALCULATOR.clear();

        writeHeaderData(buffer);

        CHECKSUM_CALCULATOR.addShort(COMMAND_GET_ETHERNET_IP_ADDRESS);
        buffer.putShort(COMMAND_GET_ETHERNET_IP_ADDRESS);

        final byte dhcpFlag = (byte) (tpcNetworkInfo.isDhcp ? 1 : 0);
        CHECKSUM_CALCULATOR.addByte(dhcpFlag);
        buffer.put(dhcpFlag);

        if (tpcNetworkInfo.netHost != null) {
            byte[] host = getNLString(tpcNetworkInfo.netHost);

            writeString(buffer, host);
        }
        buffer.put((byte) 0);

        writeString(buffer, getNLString(ipAddress));
        buffer.put((byte) 0);

        if (tpcNetworkInfo.netMask != null) {
            byte[] netMask = getNLString(tpcNetworkInfo.netMask);

            writeString(buffer, netMask);
        }
        buffer.put((byte) 0);

        if (tpcNetworkInfo.gateway != null) {
            byte[] gateway = getNLString(tpcNetworkInfo.gateway);

            writeString(buffer, gateway);
        }
        buffer.put((byte) 0);

        writeFooterData(buffer);

        return buffer;
    }

    /**
     * Body: command, source device, source system, a short 1, the id chosen by reset, and the
     * extended address.
     */
    public static synchronized ByteBuffer createPingResponse() {
        final ByteBuffer buffer = NLPackageProvider.getPackage();

        CHECKSUM_CALCULATOR.clear();

        writeHeaderData(buffer);

        CHECKSUM_CALCULATOR.addShort(COMMAND_PING_RESPONSE);
        buffer.putShort(COMMAND_PING_RESPONSE);

        CHECKSUM_CALCULATOR.addShort(srcDevice);
        buffer.putShort(srcDevice);

        CHECKSUM_CALCULATOR.addShort(srcSystem);
        buffer.putShort(srcSystem);

        CHECKSUM_CALCULATOR.addShort((short) 1);
        buffer.putShort((short) 1);

        CHECKSUM_CALCULATOR.addShort(deviceAmxId);
        buffer.putShort(deviceAmxId);

        writeExtendedAddress(buffer);

        writeFooterData(buffer);

        return buffer;
    }

    /**
     * Fields go out as source device, port, source system, id, type, flag, even though the
     * parameters list type first. v1 to v3 are 4-byte ints. A null string is sent as an empty one,
     * with length 0 and no text bytes, and a zero short follows the text.
     */
    public static synchronized ByteBuffer createCustomEvent(final short type, final short id, final short port, final short flag, final int v1, final int v2, final int v3, final String string) {
        final ByteBuffer buffer = NLPackageProvider.getPackage();
        final String s = string == null ? "" : string;

        CHECKSUM_CALCULATOR.clear();

        writeHeaderData(buffer);

        CHECKSUM_CALCULATOR.addShort(COMMAND_CUSTOM_EVENT);
        buffer.putShort(COMMAND_CUSTOM_EVENT);

        CHECKSUM_CALCULATOR.addShort(srcDevice);
        buffer.putShort(srcDevice);

        CHECKSUM_CALCULATOR.addShort(port);
        buffer.putShort(port);

        CHECKSUM_CALCULATOR.addShort(srcSystem);
        buffer.putShort(srcSystem);

        CHECKSUM_CALCULATOR.addShort(id);
        buffer.putShort(id);

        CHECKSUM_CALCULATOR.addShort(type);
        buffer.putShort(type);

        CHECKSUM_CALCULATOR.addShort(flag);
        buffer.putShort(flag);

        CHECKSUM_CALCULATOR.addInt(v1);
        buffer.putInt(v1);

        CHECKSUM_CALCULATOR.addInt(v2);
        buffer.putInt(v2);

        CHECKSUM_CALCULATOR.addInt(v3);
        buffer.putInt(v3);

        CHECKSUM_CALCULATOR.addByte((byte) 0x01);
        buffer.put((byte) 0x01);

        final byte[] str = getNLString(s);

        final short len = (short) str.length;
        CHECKSUM_CALCULATOR.addShort(len);
        buffer.putShort(len);

        writeString(buffer, str);

        CHECKSUM_CALCULATOR.addShort((short) 0);
        buffer.putShort((short) 0);

        writeFooterData(buffer);

        return buffer;
    }

    /**
     * isOn picks COMMAND_INPUT_CHANNEL_ON or COMMAND_INPUT_CHANNEL_OFF and the body is otherwise
     * identical; createOutputChannel below mirrors this with the output codes.
     */
    public static synchronized ByteBuffer createChannel(final boolean isOn, final short port, final short channelCode) {
        final ByteBuffer buffer = NLPackageProvider.getPackage();

        CHECKSUM_CALCULATOR.clear();

        writeHeaderData(buffer);

        int cmdVal = isOn ? COMMAND_INPUT_CHANNEL_ON : COMMAND_INPUT_CHANNEL_OFF;

        CHECKSUM_CALCULATOR.addShort((short) cmdVal);
        buffer.putShort((short) cmdVal);

        CHECKSUM_CALCULATOR.addShort(srcDevice);
        buffer.putShort(srcDevice);

        CHECKSUM_CALCULATOR.addShort(port);
        buffer.putShort(port);

        CHECKSUM_CALCULATOR.addShort(srcSystem);
        buffer.putShort(srcSystem);

        CHECKSUM_CALCULATOR.addShort(channelCode);
        buffer.putShort(channelCode);

        writeFooterData(buffer);

        return buffer;
    }

    public static synchronized ByteBuffer createOutputChannel(final boolean isOn, final short port, final short channelCode) {
        final ByteBuffer buffer = NLPackageProvider.getPackage();

        CHECKSUM_CALCULATOR.clear();

        writeHeaderData(buffer);

        int cmdVal = isOn ? COMMAND_OUTPUT_CHANNEL_ON : COMMAND_OUTPUT_CHANNEL_OFF;

        CHECKSUM_CALCULATOR.addShort((short) cmdVal);
        buffer.putShort((short) cmdVal);

        CHECKSUM_CALCULATOR.addShort(srcDevice);
        buffer.putShort(srcDevice);

        CHECKSUM_CALCULATOR.addShort(port);
        buffer.putShort(port);

        CHECKSUM_CALCULATOR.addShort(srcSystem);
        buffer.putShort(srcSystem);

        CHECKSUM_CALCULATOR.addShort(channelCode);
        buffer.putShort(channelCode);

        writeFooterData(buffer);

        return buffer;
    }

    /**
     * The value is tagged with LEVEL_VALUE_TYPE_LONG and written as a 4-byte int.
     */
    public static synchronized ByteBuffer createLevelValue(final short port, final short levelCode, final int value) {
        final ByteBuffer buffer = NLPackageProvider.getPackage();

        CHECKSUM_CALCULATOR.clear();

        writeHeaderData(buffer);

        CHECKSUM_CALCULATOR.addShort(COMMAND_SEND_LEVEL_VALUE);
        buffer.putShort(COMMAND_SEND_LEVEL_VALUE);

        CHECKSUM_CALCULATOR.addShort(srcDevice);
        buffer.putShort(srcDevice);

        CHECKSUM_CALCULATOR.addShort(port);
        buffer.putShort(port);

        CHECKSUM_CALCULATOR.addShort(srcSystem);
        buffer.putShort(srcSystem);

        CHECKSUM_CALCULATOR.addShort(levelCode);
        buffer.putShort(levelCode);

        CHECKSUM_CALCULATOR.addByte(LEVEL_VALUE_TYPE_LONG);
        buffer.put(LEVEL_VALUE_TYPE_LONG);

        CHECKSUM_CALCULATOR.addInt(value);
        buffer.putInt(value);

        writeFooterData(buffer);

        return buffer;
    }

    /**
     * Requests a file. The body holds FILE_TYPE_DISK, FILE_TRANSMIT_REQUEST and MAX_FILE_DATA_SIZE
     * cast to a short, then the escaped path and a zero byte that is kept out of the checksum.
     */
    public static synchronized ByteBuffer requestFile(final String filePath) {
        final ByteBuffer buffer = NLPackageProvider.getPackage();

        CHECKSUM_CALCULATOR.clear();

        writeHeaderData(buffer);

        CHECKSUM_CALCULATOR.addShort(COMMAND_FILE_TRANSFER);
        buffer.putShort(COMMAND_FILE_TRANSFER);

        CHECKSUM_CALCULATOR.addShort(FILE_TYPE_DISK);
        buffer.putShort(FILE_TYPE_DISK);

        CHECKSUM_CALCULATOR.addShort(FILE_TRANSMIT_REQUEST);
        buffer.putShort(FILE_TRANSMIT_REQUEST);

        CHECKSUM_CALCULATOR.addShort(MAX_FILE_DATA_SIZE);
        buffer.putShort((short) MAX_FILE_DATA_SIZE);

        writeString(buffer, getNLString(filePath));
        buffer.put((byte) 0);

        writeFooterData(buffer);

        return buffer;
    }

    /**
     * Same framing as requestFile, but with the directory function codes, a zero short and the
     * fixed path "/".
     */
    public static synchronized ByteBuffer getDirListening() {
        final ByteBuffer buffer = NLPackageProvider.getPackage();

        CHECKSUM_CALCULATOR.clear();

        writeHeaderData(buffer);

        CHECKSUM_CALCULATOR.addShort(COMMAND_FILE_TRANSFER);
        buffer.putShort(COMMAND_FILE_TRANSFER);

        CHECKSUM_CALCULATOR.addShort(DIRECTORY_FUNCTION);
        buffer.putShort(DIRECTORY_FUNCTION);

        CHECKSUM_CALCULATOR.addShort(DIRECTORY_LISTENING);
        buffer.putShort(DIRECTORY_LISTENING);

        CHECKSUM_CALCULATOR.addShort((short) 0);
        buffer.putShort((short) 0);

        writeString(buffer, getNLString("/"));
        buffer.put((byte) 0);

        writeFooterData(buffer);

        return buffer;
    }

    /**
     * Uses header flags 0x0308, as ackFile does, and ends the body with DEFAULT_TRANSFER_TIMEOUT
     * as a 4-byte int.
     */
    public static synchronized ByteBuffer fileTransmitResponse() {
        final ByteBuffer buffer = NLPackageProvider.getPackage();

        CHECKSUM_CALCULATOR.clear();

        writeHeaderData(buffer, (short) 0x0308);

        CHECKSUM_CALCULATOR.addShort(COMMAND_FILE_TRANSFER);
        buffer.putShort(COMMAND_FILE_TRANSFER);

        CHECKSUM_CALCULATOR.addShort(FILE_TYPE_DISK);
        buffer.putShort(FILE_TYPE_DISK);

        CHECKSUM_CALCULATOR.addShort(FILE_TRANSMIT_RESPONSE);
        buffer.putShort(FILE_TRANSMIT_RESPONSE);

        CHECKSUM_CALCULATOR.addInt(DEFAULT_TRANSFER_TIMEOUT);
        buffer.putInt(DEFAULT_TRANSFER_TIMEOUT);

        writeFooterData(buffer);

        return buffer;
    }

    /**
     * reason.code supplies the short after FILE_NAK; a null reason throws NullPointerException.
     */
    public static synchronized ByteBuffer nakFile(FileNakReason reason) {
        final ByteBuffer buffer = NLPackageProvider.getPackage();

        CHECKSUM_CALCULATOR.clear();

        writeHeaderData(buffer);

        CHECKSUM_CALCULATOR.addShort(COMMAND_FILE_TRANSFER);
        buffer.putShort(COMMAND_FILE_TRANSFER);

        CHECKSUM_CALCULATOR.addShort(FILE_TYPE_DISK);
        buffer.putShort(FILE_TYPE_DISK);

        CHECKSUM_CALCULATOR.addShort(FILE_NAK);
        buffer.putShort(FILE_NAK);

        CHECKSUM_CALCULATOR.addShort(reason.code);
        buffer.putShort(reason.code);

        writeFooterData(buffer);

        return buffer;
    }

    /**
     * Body ends right after FILE_ACK, with no further fields.
     */
    public static synchronized ByteBuffer ackFile() {
        final ByteBuffer buffer = NLPackageProvider.getPackage();

        CHECKSUM_CALCULATOR.clear();

        writeHeaderData(buffer, (short) 0x0308);

        CHECKSUM_CALCULATOR.addShort(COMMAND_FILE_TRANSFER);
        buffer.putShort(COMMAND_FILE_TRANSFER);

        CHECKSUM_CALCULATOR.addShort(FILE_TYPE_DISK);
        buffer.putShort(FILE_TYPE_DISK);

        CHECKSUM_CALCULATOR.addShort(FILE_ACK);
        buffer.putShort(FILE_ACK);

        writeFooterData(buffer);

        return buffer;
    }

    /**
     * eotrFile and eotFile differ only in the final function code, FILE_EOTR here and FILE_EOT
     * there.
     */
    public static synchronized ByteBuffer eotrFile() {
        final ByteBuffer buffer = NLPackageProvider.getPackage();

        CHECKSUM_CALCULATOR.clear();

        writeHeaderData(buffer);

        CHECKSUM_CALCULATOR.addShort(COMMAND_FILE_TRANSFER);
        buffer.putShort(COMMAND_FILE_TRANSFER);

        CHECKSUM_CALCULATOR.addShort(FILE_TYPE_DISK);
        buffer.putShort(FILE_TYPE_DISK);

        CHECKSUM_CALCULATOR.addShort(FILE_EOTR);
        buffer.putShort(FILE_EOTR);

        writeFooterData(buffer);

        return buffer;
    }

    /**
     * Each of the seven values is sent as a short in parameter order (month, date, year, hour,
     * minute, second, day of week), with no range check.
     */
    public static synchronized ByteBuffer commandSetTimeDate(
            short month,
            short date,
            short year,
            short hour,
            short minute,
            short second,
            short dayOfWeek) {

        final ByteBuffer buffer = NLPackageProvider.getPackage();

        CHECKSUM_CALCULATOR.clear();

        writeHeaderData(buffer);

        CHECKSUM_CALCULATOR.addShort(COMMAND_SET_TIME_DATE);
        buffer.putShort(COMMAND_SET_TIME_DATE);

        CHECKSUM_CALCULATOR.addShort(month);
        buffer.putShort(month);

        CHECKSUM_CALCULATOR.addShort(date);
        buffer.putShort(date);

        CHECKSUM_CALCULATOR.addShort(year);
        buffer.putShort(year);

        CHECKSUM_CALCULATOR.addShort(hour);
        buffer.putShort(hour);

        CHECKSUM_CALCULATOR.addShort(minute);
        buffer.putShort(minute);

        CHECKSUM_CALCULATOR.addShort(second);
        buffer.putShort(second);

        CHECKSUM_CALCULATOR.addShort(dayOfWeek);
        buffer.putShort(dayOfWeek);

        writeFooterData(buffer);

        return buffer;
    }

    /**
     * Expects a frame flipped by writeFooterData (position 0, limit equal to the frame length) in
     * a buffer with an accessible backing array and room for 14 more bytes. limit throws
     * IllegalArgumentException if capacity is short, and array() throws if there is no array. The
     * result is a 13-byte outer header, the frame passed through crypt, and a one-byte sum. For a
     * 23-byte frame the limit becomes 37, the length field 33, and the sum goes at index 36.
     */
    public static ByteBuffer encrypt(final ByteBuffer packet) {
        int len = packet.remaining();

        ((Buffer) packet).limit(len + 14);
        // Works on the backing array directly, so the copy and crypt change the buffer's own
        // bytes.
        final byte[] packetBuffer = packet.array();

        // Shift the plain packet behind the 13-byte encryption header
        System.arraycopy(packetBuffer, 0, packetBuffer, 13, len);

        ((Buffer) packet).position(0);

        packet.put((byte) 0x04);
        // Counts every byte after the first three and before the trailing sum: the total of len +
        // 14, minus the 3 lead bytes and the sum byte.
        packet.putShort((short) (len + 14 - 4));
        packet.putShort(srcSystem);
        packet.putShort(srcDevice);
        packet.put((byte) 0x01);
        packet.put((byte) 0x04);

        // Only the low 32 bits of the clock are written, high byte first.
        final long currentTimeMillis = System.currentTimeMillis();

        packet.put((byte) (currentTimeMillis >> 24));
        packet.put((byte) (currentTimeMillis >> 16));
        packet.put((byte) (currentTimeMillis >> 8));
        packet.put((byte) (currentTimeMillis));

        // Runs after the outer header is written and before the sum, so the sum covers the bytes
        // as crypt leaves them.
        crypt(packetBuffer, len);

        ((Buffer) packet).position(packet.position() + len);

        // The position now sits past the frame bytes, so len becomes 13 plus the frame length,
        // which is the number of bytes to sum.
        len = packet.position();

        // Adds every byte as an unsigned value; the byte cast below keeps only the low 8 bits, so
        // a total of 0x1234 writes 0x34.
        int cs = 0;

        for (int i = 0; i < len; ++i) {
            cs += packet.get(i) & 0xFF;
        }

        packet.put((byte) cs);
        ((Buffer) packet).flip();

        return packet;
    }

    /**
     * Sends size bytes of data, starting at offset, as one FILE_DATA block preceded by size as a
     * short. The null check runs before any shared state changes. An offset or size outside data
     * makes buffer.put throw IndexOutOfBoundsException, and the buffer needs room for the whole
     * block plus header and checksum.
     */
    @SuppressWarnings("ConstantConditions")
    public static synchronized ByteBuffer dataFile(@NotNull final byte[] data, final int offset, final int size) {
        if (data == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' " +
                    "of %s.%s must not be null",
                    "data", "com/weltero/tpcontrol/net/nl/NLPackageFactory", "dataFile"));
        }

        final ByteBuffer buffer = NLPackageProvider.getPackage();

        CHECKSUM_CALCULATOR.clear();

        writeHeaderData(buffer);

        CHECKSUM_CALCULATOR.addShort(COMMAND_FILE_TRANSFER);
        buffer.putShort(COMMAND_FILE_TRANSFER);

        CHECKSUM_CALCULATOR.addShort(FILE_TYPE_DISK);
        buffer.putShort(FILE_TYPE_DISK);

        CHECKSUM_CALCULATOR.addShort(FILE_DATA);
        buffer.putShort(FILE_DATA);

        CHECKSUM_CALCULATOR.addShort(size);
        buffer.putShort((short) size);

        // addBytes is used instead of writeString because only a slice of the array is sent.
        CHECKSUM_CALCULATOR.addBytes(data, offset, size);
        buffer.put(data, offset, size);

        writeFooterData(buffer);

        return buffer;
    }

    /**
     * End-of-transfer marker: header plus the file transfer command, FILE_TYPE_DISK and FILE_EOT.
     */
    public static synchronized ByteBuffer eotFile() {
        final ByteBuffer buffer = NLPackageProvider.getPackage();

        CHECKSUM_CALCULATOR.clear();

        writeHeaderData(buffer);

        CHECKSUM_CALCULATOR.addShort(COMMAND_FILE_TRANSFER);
        buffer.putShort(COMMAND_FILE_TRANSFER);

        CHECKSUM_CALCULATOR.addShort(FILE_TYPE_DISK);
        buffer.putShort(FILE_TYPE_DISK);

        CHECKSUM_CALCULATOR.addShort(FILE_EOT);
        buffer.putShort(FILE_EOT);

        writeFooterData(buffer);

        return buffer;
    }

    /**
     * Calls Bar.arcDisturbKey and then Bar.arcCrypt on the same array, in that order; encrypt
     * passes the whole packet array and the inner frame length.
     */
    public static synchronized void crypt(final byte[] key, final int len) {
        Bar.arcDisturbKey(key);
        Bar.arcCrypt(key, len);
    }

    /**
     * Prepares the static state for a new connection. It copies the first four bytes of
     * deviceAddress (a shorter array makes arraycopy throw) and puts routing back to the
     * class-load defaults, except that srcDevice becomes deviceId. It then picks the device id
     * from the stored device type: 102 selects the tablet constant and any other value the
     * smart-device constant. msgId is left as it is.
     */
    public static void reset(final byte[] deviceAddress, final short deviceId) {
        System.arraycopy(deviceAddress, 0, DEVICE_ADDRESS, 0, DEVICE_ADDRESS.length);

        dstSystem = 0;
        dstDevice = 0;
        dstPort = 1;

        srcSystem = 0;
        srcDevice = deviceId;
        srcPort = 1;

        switch (Application.getPreferences().getDeviceType()) {
            case 102:
                deviceAmxId = AMX_TABLET_DEVICE_ID;
                break;
            default:
                deviceAmxId = AMX_SMART_DEVICE_ID;
        }
    }

    /**
     * Overwrites all six header routing fields. The new srcSystem and srcDevice also reach the
     * copies written inside command bodies and by encrypt.
     */
    public static void setup(final short dstSystem,
                              final short dstDevice,
                              final short dstPort,
                              final short srcSystem,
                              final short srcDevice,
                              final short srcPort) {

        NLPackageFactory.dstSystem = dstSystem;
        NLPackageFactory.dstDevice = dstDevice;
        NLPackageFactory.dstPort = dstPort;

        NLPackageFactory.srcSystem = srcSystem;
        NLPackageFactory.srcDevice = srcDevice;
        NLPackageFactory.srcPort = srcPort;
    }

    /**
     * Changes only the source system and device, leaving the destination fields and both ports as
     * they were.
     */
    public static void setup(final short srcSystem, final short srcDevice) {
        NLPackageFactory.srcSystem = srcSystem;
        NLPackageFactory.srcDevice = srcDevice;
    }

}
