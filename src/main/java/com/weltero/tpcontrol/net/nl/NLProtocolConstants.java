/*
 * Shared numeric constants for a networked device protocol: device and manufacturer IDs, header
 * flags, packet and field sizes, value-type codes, address-type codes, file-transfer markers and
 * command numbers, plus an enum that maps file NAK error codes to named reasons. Fields declared
 * in an interface are implicitly public static final, so implementers and other classes read them
 * as compile-time constants.
 */
package com.weltero.tpcontrol.net.nl;

public interface NLProtocolConstants {

    short AMX_SMART_DEVICE_ID   =  355; //0x0163
    short AMX_TABLET_DEVICE_ID  = 356; //0x0164
    short MANUFACTURE_ID = 1;

    /**
     * The two address-mode flags are byte-typed, while the other header flags below are shorts.
     */
    byte FLAG_STATIC = 0x00;
    byte FLAG_DHCP = (byte) 0x01;
    short FLAG_NEWBEE = 0x02;

    short FLAG_RESPONSE = 0x08;
    short FLAG_REQUEST_RESPONSE = 0x10;

    short FWID = 0x290;
    byte OBJECT_ID = 0;
    byte PARENT_ID = 0;
    short ZERO_FLAG = 0;

    int MESSAGE_DATA_SIZE = 2004;
    int MAX_FILE_DATA_SIZE = 2000;
    int PROTOCOL_META_SIZE = 4;
    int HEADER_SIZE = 19;
    /**
     * Evaluates to 19 + 4 + 2004 = 2027 bytes.
     */
    int MAX_PACKAGE_SIZE = HEADER_SIZE + PROTOCOL_META_SIZE + MESSAGE_DATA_SIZE;
    int FILE_TRANSFER_META_SIZE = 4;
    int DATA_SIZE_FIELD_SIZE = 2;
    int PROTOCOL_ID_FIELD_SIZE = 1;
    int CHECKSUM_FIELD_SIZE = 1;
    int DATA_LENGTH_FIELD_OFFSET = 1;
    byte ZERO_BYTE = (byte) 0x00;

    /**
     * Given in milliseconds.
     */
    long TIME_DEVICE_INFO_DELAY = 15000;   // 15 sec

    /**
     * Each timeout option is set in the high byte of a short (0x00, 0x01, 0x02 or 0x03 shifted
     * left by 8), so the low byte is free for other flags.
     */
    short FLAG_TIMEOUT_HALF_SEC = 0x0000;
    short FLAG_TIMEOUT_5_SEC = 0x0100;
    short FLAG_TIMEOUT_30_SEC = 0x0200;
    short FLAG_TIMEOUT_60_SEC = 0x0300;

    byte DEFAULT_HOP_COUNT = 15;

    short ENCODE_LENGTH = 0x0;
    byte ICSP_PROTOCOL_ID = 2;


    int ENCRYPTION_PROTOCOL_ID = 4;
    int ENCRYPTION_PROTOCOL_SIZE = 14;


    byte COMMAND_VALUE_TYPE_CHAR = 1;
    byte COMMAND_VALUE_TYPE_WIDECHAR = 2;
    byte LEVEL_TYPES_COUNT = 8;
    byte LEVEL_VALUE_TYPE_FLOAT = 0x4F;
    byte LEVEL_VALUE_TYPE_DOUBLE = (byte)0x8F;
    byte LEVEL_VALUE_TYPE_INT = 0x20;
    byte LEVEL_VALUE_TYPE_SINT = 0x21;
    byte LEVEL_VALUE_TYPE_CHAR = 0x11;
    byte LEVEL_VALUE_TYPE_BYTE = 0x10;
    byte LEVEL_VALUE_TYPE_LONG = 0x41;
    byte LEVEL_VALUE_TYPE_ULONG = 0x40;

    /**
     * Symmetric nine-digit bounds, from -999,999,999 to 999,999,999.
     */
    long LEVEL_RANGE_MIN = -999999999L;
    long LEVEL_RANGE_MAX = 999999999L;


    byte EXTENDED_ADDRESS_TYPE_IPV6_MAC = 0x18;
    byte EXTENDED_ADDRESS_TYPE_IPV4_MAC = 6;
    byte EXTENDED_ADDRESS_TYPE_IPV4 = 0x2;

    byte EXTENDED_ADDRESS_TYPE_IPV6_MAC_LENGTH = 28;
    byte EXTENDED_ADDRESS_TYPE_IPV4_MAC_LENGTH = 12;
    byte EXTENDED_ADDRESS_TYPE_IPV4_LENGTH = 4;
    byte EXTENDED_ADDRESS_TYPE_MAC_LENGTH = 6;


    /**
     * The file-transfer markers take the consecutive values 1 to 5.
     */
    short FILE_NAK = 0x1;
    short FILE_ACK = 0x2;
    short FILE_DATA = 0x3;
    short FILE_EOT = 0x4;
    short FILE_EOTR = 0x5;


    short COMMAND_COMMAND = 140;
    short COMMAND_STRING = 139;
    short COMMAND_LEVEL_VALUE = 10;
    short COMMAND_SEND_LEVEL_VALUE = 138;

    short COMMAND_PORT_COUNT = 144;
    /**
     * 1794, 1795 and 1793 are the decimal forms of 0x0702, 0x0703 and 0x0701, the hex digits in
     * these names.
     */
    short COMMAND_DM_0702 = 1794;
    short COMMAND_MD_0703 = 1795;
    short COMMAND_MD_0701 = 1793;
    short COMMAND_NAK = 2;
    short COMMAND_PARAMETRIC_INFO_EOT = 168;
    short COMMAND_LEVEL_COUNT = 146;
    short COMMAND_INPUT_CHANNEL_ON = 132;
    short COMMAND_INPUT_CHANNEL_OFF = 133;
    short COMMAND_OUTPUT_CHANNEL_COUNT = 145;
    short COMMAND_OUTPUT_CHANNEL_ON = 6;
    short COMMAND_OUTPUT_CHANNEL_OFF = 7;
    short COMMAND_RECEIVED_COMMAND = 12;
    short COMMAND_PING_RESPONSE = 1409;
    short COMMAND_PING_REQUEST = 1281;
    short COMMAND_ACKNOWLEDGE = 1;

    short COMMAND_INFO = 151;
    short COMMAND_STRING_SIZE = 147;
    short COMMAND_LEVEL_SIZE = 149;
    short COMMAND_COMMAND_SIZE = 148;
    short COMMAND_CUSTOM_EVENT = 141;

    short COMMAND_BLINK = 1282;
    short COMMAND_DYNAMIC_DEVICE_ID_REQUEST = 1411;
    short COMMAND_DYNAMIC_DEVICE_ID_RESPONSE = 1283;


    /**
     * Written in hex; its decimal value is 516.
     */
    short COMMAND_FILE_TRANSFER = 0x204;

    short COMMAND_REQUEST_TIME_DATE = 528;
    short COMMAND_GET_TIME_DATE = 529;
    short COMMAND_SET_TIME_DATE = 527;

    short COMMAND_REQUEST_ETHERNET_IP_ADDRESS = 525;
    short COMMAND_GET_ETHERNET_IP_ADDRESS = 526;


    short FILE_TYPE_DISK = 4;
    short DIRECTORY_ENTRY = 0x0102;
    short DIRECTORY_FUNCTION = 0x0000;
    short DIRECTORY_LISTENING = 0x0100;
    short DIRECTORY_FLAG_DIR = 0x01;


    short MAX_COMMAND_SIZE = 1024;
    short MAX_STRING_SIZE = 1024;
        // file NAK reasons
        enum FileNakReason {

        /**
         * Each constant carries its wire code as a short, and the codes run from 0 to 18 in
         * declaration order.
         */
        UNKNOWN((short) 0),
        INSUFFICIENT_MEMORY((short) 1),
        BUSY_DOWNLOADING((short) 2),
        BUSY_UPLOADING((short)3),
        UNSUPPORTED_FILE_TYPE((short)4),
        ERROR_OPENING_FILE((short)5),
        WRITE_ERROR_ABORT((short)6),
        TIMEOUT_ABORT((short)7),
        READ_ERROR_ABORT((short)8),
        FIRMWARE_ID_INVALID((short)9),
        CANCEL_ABORT((short)10),
        WRONG_FIRMWARE_VERSION((short)11),
        ERROR_CREATE_DIR((short)12),
        ERROR_REMOVE_DIR((short)13),
        ERROR_REMOVE_FILE((short)14),
        INVALID_PATH((short)15),
        ERROR_DIR_EXISTS((short)16),
        INSUFFICIENT_RIGHTS((short)17),
        INSUFFICIENT_POWER((short)18);

        /**
         * Caching values() once means parse does not get a fresh array clone from values() on
         * every call.
         */
        private static FileNakReason[] values = values();
        public short code;

        FileNakReason(short code) { this.code = code; }
        /**
         * Does a linear search for the first reason whose code equals the argument. Any code
         * without a match, such as 99 or a negative value, falls back to UNKNOWN instead of
         * throwing or returning null. For example, parse((short) 9) returns FIRMWARE_ID_INVALID.
         */
        public static FileNakReason parse(short error){
            for (FileNakReason reason : values) {
                if (reason.code == error) {
                    return reason;
                }
            }
            return UNKNOWN;
        }
    }

    short FILE_TRANSMIT_REQUEST = 0x0104;
    short FILE_TRANSMIT_INFO = 0x0105;
    short FILE_TRANSMIT_RESPONSE = 0x0106;

}
