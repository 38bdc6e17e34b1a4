/*
 * Decodes one framed package at a time from a receive buffer into a single shared NLPackage, and
 * feeds every byte it consumes, in wire order, to one shared checksum calculator. parsePackage
 * flips the buffer and lets readCommonData read the header, which is read again after an in-place
 * rewrite when the protocol byte is 4. It then dispatches on the message command to a body reader,
 * pushes any bytes the reader left untouched through the calculator, and compares the result with
 * the final byte. containsFullPackage is asked first, while the buffer is still being filled, so
 * that parsePackage sees a complete package. All state is static, so every call shares it and each
 * parse overwrites the last.
 */
package com.weltero.tpcontrol.net.nl;

import com.weltero.tpcontrol.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Utility class for parces NL Packages
 **/
final class NLPackageParser implements NLProtocolConstants {
    /**
     * Shared by every reader method. parsePackage clears it before each package, and
     * readCommonData clears it again for protocol 4, so each reader must add exactly the bytes it
     * consumes, in the order it consumes them, or the comparison fails.
     */
    private static final ChecksumCalculator CALCULATOR = new ChecksumCalculator();
    /**
     * Reused scratch space for readString, reset at the start of each string.
     */
    private static final ByteArrayOutputStream BAOS = new ByteArrayOutputStream();
    /**
     * The only package instance ever returned. Each successful parse refills this same object, so
     * fields the current command does not set keep the previous package's values, and a result
     * held from an earlier call changes on the next parse.
     */
    private static final NLPackage NL_PACKAGE = new NLPackage();

    /**
     * Expects the buffer in write mode, where position counts the bytes received so far; the
     * 16-bit length at absolute index 1 is read without moving position. A package needs that
     * length plus 4 bytes (protocol byte, two length bytes, checksum byte): a length field of 20
     * is complete once 24 bytes are in.
     */
    public static boolean containsFullPackage(ByteBuffer readBuffer) {
        // The mask reads the length as unsigned, so 0x8000 gives 32768 rather than -32768.
        final int pkgSize = 0xFFFF & readBuffer.getShort(1);
        return (pkgSize + 4 <= readBuffer.position());
    }

    /**
     * Returns the shared package, or null when the protocol id is not ICSP_PROTOCOL_ID or the
     * checksum differs. Either way the package's bytes are dropped by compact, which also puts the
     * buffer back in write mode with any following bytes moved to the front.
     */
    public static NLPackage parsePackage(ByteBuffer readBuffer) {
        NLPackage nlp = null;
        byte pkgCheckSum;
        byte checkSum;
        int packetFullLength;
        // Switch from filling to reading, so index 0 is the protocol byte and limit is the number
        // of bytes received.
        readBuffer.flip();
        // Start a fresh checksum so that bytes from a previous parse do not count.
        CALCULATOR.clear();
        // Leaves position just past the message command (index 22 for a plain package) and returns
        // the total size including the checksum byte.
        packetFullLength = readCommonData(readBuffer, NL_PACKAGE);
        // For protocol 4 this tests the inner header's id, which readCommonData has already
        // swapped in.
        if (NL_PACKAGE.protocolId == ICSP_PROTOCOL_ID) {
            // Commands without a case read no body here; their bytes are still consumed and
            // checksummed by the loop after the switch.
            switch (NL_PACKAGE.msgCmd) {
                case COMMAND_RECEIVED_COMMAND:
                    readCommandData(readBuffer, NL_PACKAGE);
                    break;
                case COMMAND_SET_TIME_DATE:
                case COMMAND_GET_TIME_DATE:
                    readConfigDateData(readBuffer, NL_PACKAGE);
                    break;
                case COMMAND_INFO:
                    readInfoData(readBuffer, NL_PACKAGE);
                    break;
                // Both readers for 1793 and 1795 peek by absolute index without moving position,
                // so their bytes are still checksummed by the loop below.
                case 1793:
                    readCommand0701( readBuffer, NL_PACKAGE );
                    break;
                case 1795:
                    readCommand0703( readBuffer, NL_PACKAGE );
                    break;
                case COMMAND_DYNAMIC_DEVICE_ID_RESPONSE:
                    readDynamicDeviceIdResponse( readBuffer, NL_PACKAGE );
                    break;
                case COMMAND_FILE_TRANSFER:
                    readFileTransferCommand( readBuffer, NL_PACKAGE );
                    break;
                case COMMAND_LEVEL_VALUE:
                    readLevelData(readBuffer, NL_PACKAGE);
                    break;
                case COMMAND_OUTPUT_CHANNEL_ON:
                case COMMAND_OUTPUT_CHANNEL_OFF:
                    readChannelData(readBuffer, NL_PACKAGE);
                    break;
                case COMMAND_PING_REQUEST:
                case COMMAND_BLINK:
                    // Ping and blink carry no body; led becomes true only for blink and false for
                    // ping.
                    NL_PACKAGE.led = NL_PACKAGE.msgCmd == COMMAND_BLINK;
                    break;
            }

            // The index follows absolute positions, so this consumes whatever the reader left, up
            // to but not including index packetFullLength - 1. With dataLength 30 the package
            // spans 34 bytes: indexes up to 32 go to the calculator and index 33 is the checksum.
            for (int i = readBuffer.position(); i < packetFullLength - 1; i++) {	//Exclude last checksum byte
                CALCULATOR.addByte(readBuffer.get());							//TODO: May be transmit posiotion for the next method?
            }

            // The final byte of the package is compared against the calculator and is not itself
            // part of the checksum.
            pkgCheckSum = readBuffer.get();
            checkSum = CALCULATOR.getCheckSum();
            // Compacted before the comparison, so a package with a bad checksum is still discarded
            // and the next one starts at index 0.
            readBuffer.compact();

            if (pkgCheckSum != checkSum) {
                Logger.w("Package checksum invalid [exp %s| real %s]", pkgCheckSum, checkSum);
            } else {
                nlp = NL_PACKAGE;
            }
        } else {
            Logger.i( "Unknown protocol id[%s] detected", NL_PACKAGE.protocolId );
            // Skip the whole unknown package, capped at limit when fewer bytes arrived, then
            // compact so the next package starts at index 0; no checksum is checked on this path.
            readBuffer.position(Math.min(packetFullLength, readBuffer.limit()));
            readBuffer.compact();
        }

        return nlp;
    }

    /**
     * Body is device then system, each a signed 16-bit value checksummed as it is read.
     */
    private static void readDynamicDeviceIdResponse(ByteBuffer buffer, NLPackage pkg) {
        pkg.device = buffer.getShort();
        CALCULATOR.addShort(pkg.device);

        pkg.system = buffer.getShort();
        CALCULATOR.addShort(pkg.system);
    }

    /**
     * Seven 16-bit fields in fixed order: month, day of month, year, hours, minutes, seconds, day
     * of week. The mask stores each as unsigned, 0 to 65535.
     */
    private static void readConfigDateData(ByteBuffer readBuffer, NLPackage pkg) {
        pkg.month = readBuffer.getShort() & 0xFFFF;
        CALCULATOR.addShort(pkg.month);

        pkg.monthDay = readBuffer.getShort() & 0xFFFF;
        CALCULATOR.addShort(pkg.monthDay);

        pkg.year = readBuffer.getShort() & 0xFFFF;
        CALCULATOR.addShort(pkg.year);

        pkg.hours = readBuffer.getShort() & 0xFFFF;
        CALCULATOR.addShort(pkg.hours);

        pkg.minutes = readBuffer.getShort() & 0xFFFF;
        CALCULATOR.addShort(pkg.minutes);

        pkg.seconds = readBuffer.getShort() & 0xFFFF;
        CALCULATOR.addShort(pkg.seconds);

        pkg.weekDay = readBuffer.getShort() & 0xFFFF;
        CALCULATOR.addShort(pkg.weekDay);
    }

    /**
     * Device, system, flags, object id and parent id are always read. The rest of the body is
     * parsed only when both ids are zero; otherwise it is left to parsePackage's checksum loop.
     */
    private static void readInfoData(ByteBuffer readBuffer, NLPackage pkg) {
        byte byteChar = 0, extendedAddressType, extendedAddressLength;
        short mfgID, deviceID = 0, FWID;
        int i;

        pkg.device = readBuffer.getShort();
        CALCULATOR.addShort(pkg.device);

        pkg.system = readBuffer.getShort();
        CALCULATOR.addShort(pkg.system);

        pkg.flags = readBuffer.getShort();
        CALCULATOR.addShort(pkg.flags);

        byte objectID = readBuffer.get();
        CALCULATOR.addByte(objectID);

        byte parentID = readBuffer.get();
        CALCULATOR.addByte(parentID);

        if (parentID == 0 && objectID == 0) {
            mfgID = readBuffer.getShort();
            CALCULATOR.addShort(mfgID);

            deviceID = readBuffer.getShort();
            CALCULATOR.addShort(deviceID);

            // A fixed 16-byte block, consumed so that it enters the checksum.
            for (i = 0; i < 0x10; i++) {
                byteChar = readBuffer.get();
                CALCULATOR.addByte(byteChar);
            }

            FWID = readBuffer.getShort();
            CALCULATOR.addShort(FWID);

            // Three NUL-terminated strings follow, and each loop consumes up to and including the
            // terminating zero, which is also checksummed. Seeding byteChar with 1 makes each loop
            // run at least once.
            byteChar = 1;
            while (!(byteChar == 0)) {
                byteChar = readBuffer.get();
                CALCULATOR.addByte(byteChar);
            }

            byteChar = 1;
            while (!(byteChar == 0)) {
                byteChar = readBuffer.get();
                CALCULATOR.addByte(byteChar);
            }

            byteChar = 1;
            while (!(byteChar == 0)) {
                byteChar = readBuffer.get();
                CALCULATOR.addByte(byteChar);
            }

            extendedAddressType = readBuffer.get();
            CALCULATOR.addByte(extendedAddressType);

            extendedAddressLength = readBuffer.get();
            CALCULATOR.addByte(extendedAddressLength);

            // When the announced length does not match the type's expected length, no address
            // bytes are consumed and the stored addresses are zeroed; the unread bytes are covered
            // by the checksum loop. Any other type leaves both address arrays as they were after
            // an earlier package.
            switch (extendedAddressType) {
                case EXTENDED_ADDRESS_TYPE_IPV4:
                    if( extendedAddressLength == EXTENDED_ADDRESS_TYPE_IPV4_LENGTH ) {
                        for (i = 0; i < 4; i++) {
                            pkg.masterIpv4Address[i] = readBuffer.get();
                            CALCULATOR.addByte(pkg.masterIpv4Address[i]);
                        }
                    } else {
                        for (i = 0; i < 4; i++) {
                            pkg.masterIpv4Address[i] = 0;
                        }
                    }

                    // This type carries no MAC, so the MAC is zeroed whether or not the IP was
                    // read.
                    for (i = 0; i < 6; i++) {
                        pkg.masterMacAddress[i] = 0;
                    }
                    break;
                case EXTENDED_ADDRESS_TYPE_IPV4_MAC:
                    if( extendedAddressLength == EXTENDED_ADDRESS_TYPE_IPV4_MAC_LENGTH ) {
                        for( i = 0; i < 4; i++ ) {
                            pkg.masterIpv4Address[i] = readBuffer.get();
                            CALCULATOR.addByte( pkg.masterIpv4Address[i] );
                        }

                        // Layout after the 4 IP bytes: one SNID byte, one MAC length byte, then 6
                        // MAC bytes.
                        byteChar = readBuffer.get();	//SNID
                        CALCULATOR.addByte(byteChar);

                        byteChar = readBuffer.get();	//MAC Address length
                        CALCULATOR.addByte(byteChar);

                        for (i = 0; i < 6; i++) {
                            pkg.masterMacAddress[i] = readBuffer.get();
                            CALCULATOR.addByte(pkg.masterMacAddress[i]);
                        }
                    } else {
                        for( i = 0; i < 4; i++ ) {
                            pkg.masterIpv4Address[i] = 0;
                        }

                        for (i = 0; i < 6; i++) {
                            pkg.masterMacAddress[i] = 0;
                        }
                    }
                    break;
                // Parsed with the same 4+1+1+6 byte layout as the case above, gated on its own
                // expected length.
                case EXTENDED_ADDRESS_TYPE_IPV6_MAC:
                    if( extendedAddressLength == EXTENDED_ADDRESS_TYPE_IPV6_MAC_LENGTH ) {
                        for( i = 0; i < 4; i++ ) {
                            pkg.masterIpv4Address[i] = readBuffer.get();
                            CALCULATOR.addByte( pkg.masterIpv4Address[i] );
                        }

                        byteChar = readBuffer.get();	//SNID
                        CALCULATOR.addByte(byteChar);

                        byteChar = readBuffer.get();	//MAC Address length
                        CALCULATOR.addByte(byteChar);

                        for( i = 0; i < 6; i++ ) {
                            pkg.masterMacAddress[i] = readBuffer.get();
                            CALCULATOR.addByte(pkg.masterMacAddress[i]);
                        }
                    } else {
                        for( i = 0; i < 4; i++ ) {
                            pkg.masterIpv4Address[i] = 0;
                        }

                        for( i = 0; i < 6; i++ ) {
                            pkg.masterMacAddress[i] = 0;
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Only the directory and disk file types have a body reader; other types stop after the type
     * field.
     */
    private static void readFileTransferCommand(ByteBuffer readBuffer, NLPackage pkg) {
        pkg.fileType = readBuffer.getShort();
        CALCULATOR.addShort( pkg.fileType );

        switch (pkg.fileType) {
            case DIRECTORY_FUNCTION: // DIR
                readDirFunction(readBuffer, pkg);
                break;

            case FILE_TYPE_DISK: // File
                readFileTypeDisk(readBuffer, pkg );
                break;
        }
    }

    private static void readDirFunction(ByteBuffer readBuffer, NLPackage pkg) {

        // A DIRECTORY_ENTRY holds 4-byte flags, total entries, entry number, 4-byte size, month
        // and day bytes, a 16-bit year, hour, minute and second bytes, then a NUL-terminated path.
        // Other directory functions read nothing more.
        pkg.dirFunction = readBuffer.getShort();
        CALCULATOR.addShort(pkg.dirFunction);

        switch (pkg.dirFunction) {
            case DIRECTORY_ENTRY: // Dir item response
                int flags = readBuffer.getInt();
                CALCULATOR.addInt(flags);
                // An entry is a file when the DIRECTORY_FLAG_DIR bit is clear; for example, flags
                // 0 gives isFile true.
                pkg.isFile = (flags & DIRECTORY_FLAG_DIR) == 0;
                pkg.dirTotalEntries = readBuffer.getShort();
                CALCULATOR.addShort(pkg.dirTotalEntries);

                pkg.dirEntryNumber = readBuffer.getShort();
                CALCULATOR.addShort(pkg.dirEntryNumber);

                pkg.dirSize = readBuffer.getInt();
                CALCULATOR.addInt(pkg.dirSize);

                pkg.dirMonth = readBuffer.get();
                CALCULATOR.addByte(pkg.dirMonth);

                pkg.dirDay = readBuffer.get();
                CALCULATOR.addByte(pkg.dirDay);

                pkg.dirYear = readBuffer.getShort();
                CALCULATOR.addShort(pkg.dirYear);

                pkg.dirHour = readBuffer.get();
                CALCULATOR.addByte(pkg.dirHour);

                pkg.dirMinute = readBuffer.get();
                CALCULATOR.addByte(pkg.dirMinute);

                pkg.dirSecond = readBuffer.get();
                CALCULATOR.addByte(pkg.dirSecond);

                pkg.dirPath = readString(readBuffer);
                break;
        }
    }

    private static void readFileTypeDisk(ByteBuffer readBuffer, NLPackage pkg) {
        // The function selects its arguments: an error code for FILE_NAK, a length-prefixed block
        // for FILE_DATA, or 32-bit size and timeout for FILE_TRANSMIT_INFO.
        pkg.fileFunction = readBuffer.getShort();
        CALCULATOR.addShort(pkg.fileFunction);

        switch (pkg.fileFunction) {
            case FILE_NAK:
                pkg.fileError = readBuffer.getShort();
                CALCULATOR.addShort(pkg.fileError);
                break;

            case FILE_DATA: // Data
                // The block size is unsigned 16-bit, 0 to 65535.
                pkg.fileSize = readBuffer.getShort() & 0xFFFF;
                CALCULATOR.addShort(pkg.fileSize);

                // Copies only when the whole block fits in pkg.fileData. Otherwise nothing is
                // copied, and the bytes go to the checksum loop in parsePackage.
                if (pkg.fileData.length >= pkg.fileSize) {
                    readBuffer.get(pkg.fileData, 0, pkg.fileSize);
                    CALCULATOR.addBytes(pkg.fileData, 0, pkg.fileSize);
                }
                break;

            case FILE_TRANSMIT_INFO:
                // Here fileSize is a full signed 32-bit value, not the 16-bit size used for a data
                // block.
                pkg.fileSize = readBuffer.getInt();
                CALCULATOR.addInt(pkg.fileSize);

                pkg.fileTimeout = readBuffer.getInt();
                CALCULATOR.addInt(pkg.fileTimeout);
                break;
        }
    }

    /**
     * Copies the four bytes at the current position into encArray by absolute get, so position is
     * unchanged, and zero-fills the rest of encArray.
     */
    private static void readCommand0701(ByteBuffer readBuffer, NLPackage pkg) {
        int pos = readBuffer.position();

        pkg.encArray[0] = readBuffer.get( pos );
        pkg.encArray[1] = readBuffer.get( pos + 1 );
        pkg.encArray[2] = readBuffer.get( pos + 2 );
        pkg.encArray[3] = readBuffer.get( pos + 3 );
        java.util.Arrays.fill( pkg.encArray, 4, pkg.encArray.length, (byte) 0 );
    }

    private static void readCommand0703(ByteBuffer readBuffer, NLPackage pkg) {
        // True when the byte at position + 1 equals 0x03; the read is absolute, so position is
        // unchanged.
        pkg.isEncrypted = readBuffer.get(readBuffer.position() + 1 ) == 0x03;
    }

    /**
     * Rewrites the package in its backing array, using buffer indexes as array indexes. It runs
     * NLPackageFactory.crypt over length - 14 bytes, moves the byte at length - 2 to length - 1,
     * zeroes length - 2, and restarts reading at index 13. For dataLength 50 the length is 54:
     * crypt gets 40, byte 52 moves to 53 and 52 becomes 0. Packages under 14 bytes are left alone,
     * and reading goes on from index 3.
     */
    private static void readCommand0704( ByteBuffer readBuffer, int length ) {
        final byte[] packageBytes = readBuffer.array();

        if( length >= 14 ) {
            NLPackageFactory.crypt(packageBytes, length - 14);
            System.arraycopy( packageBytes, length - 2, packageBytes, length -1, 1 );
            packageBytes[ length - 2 ] = 0;

            readBuffer.position( 13 );
        }
    }

    /**
     * Body is device, port, system, a value type byte and an unsigned 16-bit length. Only type 1
     * yields text. Its bytes are decoded straight from the backing array without advancing
     * position, so the checksum loop consumes them afterwards. Any other type sets an empty
     * command.
     */
    private static void readCommandData(ByteBuffer readBuffer, NLPackage pkg) {
        readDevPortSys( readBuffer, pkg );

        byte valueType = readBuffer.get();
        CALCULATOR.addByte(valueType);

        int length = 0xFFFF & readBuffer.getShort();
        CALCULATOR.addShort(length);

        switch (valueType) {
            case 1:
                final byte[] array = readBuffer.array();
                // A length past the received bytes cannot be decoded, so the command becomes null;
                // for example, length 40 with 25 bytes remaining.
                if (length > readBuffer.remaining()) {
                    Logger.w("Command length [%s] exceeds package data [%s]", length, readBuffer.remaining());
                    pkg.command = null;
                    break;
                }
                try {
                    // ISO-8859-1 maps each byte to one char, so the prefix test below sees the raw
                    // first bytes. ISO-8859-1 and UTF-8 are both charsets every Java platform must
                    // support.
                    pkg.command = new String(array, readBuffer.position(), length, "ISO-8859-1");
                } catch (UnsupportedEncodingException e) {
                    Logger.w(e);
                    pkg.command = null;
                }

                // A command whose trimmed text starts with "tpc", in any letter case, is decoded
                // again from the same bytes as UTF-8. The length test keeps substring(0, 3) in
                // range.
                if( pkg.command != null && pkg.command.trim().length() > 2 &&
                        pkg.command.trim().substring(0, 3 ).toLowerCase().equals("tpc") ) {
                    try {
                        pkg.command = new String(array, readBuffer.position(), length, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        Logger.w(e);
                        pkg.command = null;
                    }
                }
                break;
            default:
                pkg.command = "";
                break;
        }
    }

    /**
     * After device, port and system, reads the level number and a type byte that fixes the value's
     * width and signedness. Any other type byte leaves levelValue unchanged and leaves its bytes
     * to the checksum loop.
     */
    private static void readLevelData(ByteBuffer readBuffer, NLPackage pkg) {
        double doubleValue;
        float floatValue;
        byte byteValue;
        readDevPortSys( readBuffer, pkg );
        pkg.level = readBuffer.getShort();
        CALCULATOR.addShort( pkg.level );

        byte levelValueType = readBuffer.get();
        CALCULATOR.addByte(levelValueType);

        switch (levelValueType) {
            // Types 32 and 33 are unsigned and signed 16-bit: bytes 0xFF 0xFF give 65535 and -1
            // respectively.
            case 32:
                pkg.levelValue = readBuffer.getShort() & 0xFFFF;
                CALCULATOR.addShort(pkg.levelValue);
                break;
            case 33:
                pkg.levelValue = readBuffer.getShort();
                CALCULATOR.addShort(pkg.levelValue);
                break;

            // Type 64 is unsigned 32-bit, widened to long and then clamped: raw 0xFFFFFFFF is
            // 4294967295 and is stored as 999999999. Type 65 keeps the signed int unclamped.
            case 64:
                pkg.levelValue = readBuffer.getInt();
                CALCULATOR.addInt(pkg.levelValue);
                pkg.levelValue = getLevelValue( pkg.levelValue & 0xFFFFFFFFL );
                break;
            case 65:
                pkg.levelValue = readBuffer.getInt();
                CALCULATOR.addInt(pkg.levelValue);
                break;
            // Types 16 and 17 are unsigned and signed bytes: 0x80 gives 128 and -128 respectively.
            case 16:
                byteValue = readBuffer.get();
                CALCULATOR.addByte( byteValue );
                pkg.levelValue = byteValue & 0xFF;
                break;
            case 17:
                byteValue = readBuffer.get();
                CALCULATOR.addByte( byteValue );
                pkg.levelValue = byteValue;
                break;
            case 79:
                // Type 79 is a 4-byte float. It is read once for the value, then position is reset
                // and the same 4 bytes are read as an int to feed the calculator.
                readBuffer.mark();
                floatValue = readBuffer.getFloat();
                readBuffer.reset();
                pkg.levelValue = getLevelValue( floatValue );

                CALCULATOR.addInt( readBuffer.getInt() );
                break;
            case -113:
                // Type -113 is an 8-byte double, checksummed as two 4-byte ints after the reset.
                readBuffer.mark();
                doubleValue = readBuffer.getDouble();
                readBuffer.reset();
                pkg.levelValue = getLevelValue( doubleValue );

                CALCULATOR.addInt( readBuffer.getInt() );
                CALCULATOR.addInt( readBuffer.getInt() );
                break;
        }
    }

    /**
     * Fill fields with common data dev, port and sys values
     */
    private static void readDevPortSys(ByteBuffer readBuffer, NLPackage nlp) {
        //Device
        nlp.device = readBuffer.getShort();
        // The body order is device, port, system, which differs from the header order (system,
        // device, port) read in readCommonData.
        CALCULATOR.addShort(nlp.device);

        //Port
        nlp.port = readBuffer.getShort();
        CALCULATOR.addShort(nlp.port);

        //System
        nlp.system = readBuffer.getShort();
        CALCULATOR.addShort(nlp.system);
    }

    /**
     * Fill fields with common data dev, port, sys and channel values
     */
    private static void readChannelData(ByteBuffer readBuffer, NLPackage nlp) {
        readDevPortSys(readBuffer, nlp);

        //Channel
        nlp.channel = readBuffer.getShort();
        CALCULATOR.addShort(nlp.channel);
    }

    /**
     * Fill fields with common data values
     */
    private static int readCommonData(ByteBuffer readBuffer, NLPackage nlp) {
        // The result is dataLength plus 4 (protocol byte, two length bytes, checksum byte), always
        // taken from the first header, even when protocol 4 replaces the header fields.
        int packetFullLength;

        //Protocol ID
        nlp.protocolId = readBuffer.get();
        CALCULATOR.addByte(nlp.protocolId);
        //Packet length (without a header)
        nlp.dataLength = readBuffer.getShort() & 0xFFFF;
        CALCULATOR.addShort(nlp.dataLength);

        // Protocol 4 wraps the package. The outer length gives the full size, the body is
        // rewritten in place, and the checksum restarts with the inner header read from index 13
        // (or index 3 when the package is under 14 bytes).
        if (nlp.protocolId == 4) {
            packetFullLength = nlp.dataLength + 1/* protocolId size */ + 2/*data length bites*/ + 1/*checksum size*/;
            //Read full encrypted package
            readCommand0704(readBuffer, nlp.dataLength + 1 + 2 + 1);
            //and again read header
            CALCULATOR.clear();
            //Protocol ID
            nlp.protocolId = readBuffer.get();
            CALCULATOR.addByte(nlp.protocolId);

            //Packet length (without a header)
            nlp.dataLength = readBuffer.getShort() & 0xFFFF;
            CALCULATOR.addShort(nlp.dataLength);
        } else {
            packetFullLength = nlp.dataLength + 1/* protocolId size */ + 2/*data length bites*/ + 1/*checksum size*/;
        }

        //Flags
        nlp.flags = readBuffer.getShort();
        // The 19 bytes from flags through message command follow the length in fixed order, so
        // with the 3-byte prefix the header is 22 bytes.
        CALCULATOR.addShort(nlp.flags);

        //System
        nlp.system = readBuffer.getShort();
        CALCULATOR.addShort(nlp.system);

        //Device
        nlp.device = readBuffer.getShort();
        CALCULATOR.addShort(nlp.device);

        //Port
        nlp.port = readBuffer.getShort();
        CALCULATOR.addShort(nlp.port);

        //Destination System
        nlp.dstSystem = readBuffer.getShort();
        CALCULATOR.addShort(nlp.dstSystem);

        //Destination Device
        nlp.dstDevice = readBuffer.getShort();
        CALCULATOR.addShort(nlp.dstDevice);

        //Destination Port
        nlp.dstPort = readBuffer.getShort();
        CALCULATOR.addShort(nlp.dstPort);

        //Hop Count
        nlp.hopCount = readBuffer.get();
        CALCULATOR.addByte(nlp.hopCount);

        //Message ID
        nlp.msgId = readBuffer.getShort();
        CALCULATOR.addShort(nlp.msgId);

        //Message Command
        nlp.msgCmd = readBuffer.getShort();
        CALCULATOR.addShort(nlp.msgCmd);

        return packetFullLength;
    }

    /**
     * Clamps to ±999999999 before narrowing, so out-of-range values saturate instead of wrapping:
     * 3000000000 becomes 999999999.
     */
    private static int getLevelValue(long longValue) {
        return (int) Math.min(999999999L, Math.max(longValue, -999999999L));
    }

    private static int getLevelValue(float floatValue) {
        // Clamps to ±1000000000 and then truncates toward zero: 12.7f gives 12, 5e12f gives
        // 1000000000, and NaN passes through both comparisons and casts to 0.
        return (int) Math.min(1000000000.0f, Math.max(floatValue, -1000000000.0f));
    }

    private static int getLevelValue(double doubleValue ) {
        // Truncates like the float version but is bounded at ±999999999.
        return (int) Math.min( 999999999.0, Math.max( doubleValue, -999999999.0 ) );
    }

    /**
     * Collects bytes up to a zero terminator, which is consumed but neither stored nor
     * checksummed, and decodes them with the platform default charset. Without a terminator before
     * limit, get throws BufferUnderflowException.
     */
    private static String readString(ByteBuffer buff) {
        BAOS.reset();
        byte value;

        while ((value = buff.get()) != 0) {
            BAOS.write(value);
            CALCULATOR.addByte(value);
        }
        return BAOS.toString();
    }
}
