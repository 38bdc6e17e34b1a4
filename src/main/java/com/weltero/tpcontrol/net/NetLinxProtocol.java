/*
 * Frames, parses and builds the binary packets exchanged with a control master over one
 * connection, and keeps the session addressing, message counter and encryption state that every
 * packet depends on. Incoming bytes go through containsFullPackage, then readPackage, then
 * handlePackage. readPackage decodes the common header and any per-command payload into the shared
 * netLinxPackage while feeding checksumInCalculator. handlePackage then fires events on
 * netLinxConnection or sends replies. Every outgoing packet is built by clearing
 * checksumOutCalculator, calling writeHeaderData, writing the command body and finishing with
 * writeFooterData; when encryption is on, getPackage wraps the result in an outer envelope and
 * readCommonData unwraps incoming ones.
 */
package com.weltero.tpcontrol.net;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.receivers.helper.HelperReceiver1;
import com.weltero.tpcontrol.tp4.model.Tp4Project;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.utils.ModelsHelper;
import com.weltero.tpcontrol.utils.Logger;
import com.weltero.tpcontrol.utils.StringUtils;
import com.weltero.tpcontrol.view.ToastMaker;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Reading and building share netLinxPackage, checksumInCalculator, checksumOutCalculator and the
 * address fields, and only getNLString and crypt are synchronized.
 */
public class NetLinxProtocol {
	private static final int ENCRYPTION_PROTOCOL_ID = 4;
	/**
	 * 14 is the 13-byte outer header written by getPackage (ID, length, two shorts, two single
	 * bytes, four timestamp bytes) plus one trailing checksum byte.
	 */
	private static final int ENCRYPTION_PROTOCOL_SIZE = 14;
	private static final short COMMAND_PING_REQUEST = 0x0501;
	private static final short COMMAND_PING_RESPONSE = 0x0581;
	private static final short COMMAND_ACKNOWLEDGE = 1;
	private static final short COMMAND_NAK = 2;
	private static final short COMMAND_INFO = 0x0097;
	private static final short COMMAND_REQUEST_ETHERNET_IP_ADDRESS = 0x020d;
	private static final short COMMAND_GET_ETHERNET_IP_ADDRESS = 0x020e;
	private static final short COMMAND_INPUT_CHANNEL_ON = 0x0084;
	private static final short COMMAND_INPUT_CHANNEL_OFF = 0x0085;
	private static final short COMMAND_OUTPUT_CHANNEL_ON = 0x0006;
	private static final short COMMAND_OUTPUT_CHANNEL_OFF = 0x0007;
	private static final short COMMAND_LEVEL_VALUE = 10;
	private static final short COMMAND_BLINK = 0x0502;
	private static final short COMMAND_RECEIVED_COMMAND = 12;
	private static final short COMMAND_COMMAND = 0x008c;
	private static final short COMMAND_CUSTOM_EVENT = 0x008d;
	private static final short COMMAND_STRING = 0x008b;
	private static final short COMMAND_SEND_LEVEL_VALUE = 0x008a;
	private static final short COMMAND_PORT_COUNT = 0x0090;
	private static final short COMMAND_OUTPUT_CHANNEL_COUNT = 0x0091;
	private static final short COMMAND_LEVEL_COUNT = 0x0092;
	private static final short COMMAND_STRING_SIZE = 0x0093;
	private static final short COMMAND_COMMAND_SIZE = 0x0094;
	private static final short COMMAND_LEVEL_SIZE = 0x0095;
	private static final short COMMAND_PARAMETRIC_INFO_EOT = 0x00a8;
	private static final short COMMAND_REQUEST_TIME_DATE = 0x0210;
	private static final short COMMAND_SET_TIME_DATE = 0x020f;
	private static final short COMMAND_GET_TIME_DATE = 0x0211;
	public static final short COMMAND_DM_0702 = 0x0702;
	public static final short COMMAND_MD_0701 = 0x0701;
	public static final short COMMAND_MD_0703 = 0x0703;
	private static final short FWID = 0x0290;
	private static final short MAX_COMMAND_SIZE = 1024;
	private static final short MAX_STRING_SIZE = 1024;
	private static final short FLAG_REQUEST_RESPONSE = 16;
	private static final short DEFAULT_FLAGS = 768;
	private static final short DEV_INFO_FLAGS = 786;
	private static final int PROTOCOL_ID_FIELD_SIZE = 1;
	private static final int DATA_SIZE_FIELD_SIZE = 2;
	private static final int CHECKSUM_FIELD_SIZE = 1;
	/**
	 * The length field sits right after the one-byte protocol ID, at absolute index 1.
	 */
	private static final int DATA_LENGTH_FIELD_OFFSET = PROTOCOL_ID_FIELD_SIZE;
	private static final short FLAG_NEWBEE = 2;
	private static final short ZERO_FLAG = 0;
	private static final short FLAG_TIMEOUT_MIN = 768;
	private static final byte DEFAULT_HOP_COUNT = 15;
	private static final byte OBJECT_ID = 0;
	private static final byte PARENT_ID = 0;
	private static final byte EXTENDED_ADDRESS_TYPE_IPV4 = 2;
	private static final byte FLAG_DHCP = 1;
	private static final byte FLAG_STATIC = 0;
	private static final byte ZERO_BYTE = 0;
	private static final byte ICSP_PROTOCOL_ID = 2;
	/**
	 * Framing bytes not counted in the length field are ID (1) + length (2) + checksum (1) = 4, so
	 * a packet whose length field says 19 occupies 23 bytes.
	 */
	private static final int PROTOCOL_META_SIZE = (PROTOCOL_ID_FIELD_SIZE + DATA_SIZE_FIELD_SIZE + CHECKSUM_FIELD_SIZE);
	private static final short ENCODE_LENGTH = 0;
	private static final byte COMMAND_VALUE_TYPE_CHAR = 1;// byte or char
	private static final byte COMMAND_VALUE_TYPE_WIDECHAR = 2;// wide char
	public static final int CONNECTION_LEVEL_DISCONNECT = 0;
	public static final int CONNECTION_LEVEL_BLINK_ON = 1;
	public static final int CONNECTION_LEVEL_BLINK_OFF = 2;
	public static final int CONNECTION_LEVEL_ENCRYPTION_BLINK_ON = 5;
	public static final int CONNECTION_LEVEL_ENCRYPTION_BLINK_OFF = 6;
	private static final byte LEVEL_VALUE_TYPE_ULONG = 0x40;
	private static final byte LEVEL_VALUE_TYPE_CHAR = 0x11;
	private static final byte LEVEL_VALUE_TYPE_BYTE = 0x10;
	private static final byte LEVEL_VALUE_TYPE_INT = 0x20;
	private static final byte LEVEL_VALUE_TYPE_SINT = 0x21;
	private static final byte LEVEL_VALUE_TYPE_LONG = 65;
	private static final byte LEVEL_VALUE_TYPE_FLOAT = 79;
	private static final byte LEVEL_VALUE_TYPE_DOUBLE = (byte) 0x8f;
	/**
	 * Matches the eight-entry type array that createLevelSize writes after this count.
	 */
	private static final byte LEVEL_TYPES_COUNT = 8;
	/**
	 * handlePackage returns false for a blink that arrives more than this many milliseconds after
	 * the last non-blink package.
	 */
	private static final long TIME_DEVICE_INFO_DELAY = 30000;// 30 sec
	/**
	 * Clamping bounds applied to unsigned 32-bit, float and double level values.
	 */
	private static final long LEVEL_RANGE_MIN = -999999999;
	private static final long LEVEL_RANGE_MAX = 999999999;
	private final NetLinxConnection netLinxConnection;
	/**
	 * Incremented before each outgoing header; being a short it wraps from 32767 to -32768.
	 */
	private short msgId;
	/**
	 * Set only by readCommand0703 and cleared by flush; while true getPackage wraps outgoing
	 * packets and ping and blink status events report the encryption levels.
	 */
	private boolean isEcrypted = false;
	/**
	 * Stored by setArc; readCommand0701 answers a key query only when both this and sArcP are
	 * non-null.
	 */
	private String sArcU = null;
	private String sArcP = null;
	/**
	 * Scratch buffer for getNLString; it must stay declared before the byte-array fields below,
	 * whose initializers call getNLString and would otherwise meet a null builder.
	 */
	private final StringBuilder stringBuilder = new StringBuilder(Math.max(MAX_COMMAND_SIZE, MAX_STRING_SIZE));
	/**
	 * Sixteen digits give exactly the 16 serial bytes that the device-information layout read by
	 * readInfoData expects.
	 */
	private final byte[] serialNumber = getNLString("0000000000000000");
	private final byte[] manufacture = getNLString("TPControl");
	/**
	 * Resolved once at construction, so Application.getContext() must already be usable when an
	 * instance is created.
	 */
	private final byte[] deviceId = getNLString(Application.getContext().getString(R.string.model_name));
	private final byte[] version = getNLString("v" + Application.getContext().getString(R.string.current_version));
	/**
	 * Reused for every incoming packet; fields that a command does not carry keep their values
	 * from earlier packets.
	 */
	private final NetLinxPackage netLinxPackage = new NetLinxPackage();
	/**
	 * Incoming and outgoing checksums use separate calculators, so building a reply inside
	 * handlePackage does not disturb the receive side.
	 */
	private final ChecksumCalculator checksumInCalculator = new ChecksumCalculator();
	private final ChecksumCalculator checksumOutCalculator = new ChecksumCalculator();
	/**
	 * Addressing defaults until an acknowledge arrives; handlePackage then copies the master's
	 * addresses in, and every builder writes these fields into its header.
	 */
	private short dstSystem = 0;
	private short dstDevice = 0;
	private short dstPort = 1;
	private short srcSystem = 0;
	private short srcDevice = 0;
	private short srcPort = 1;
	/**
	 * Time of the last non-blink package handled, in milliseconds; starting at 0 means a blink
	 * that comes before any other package already exceeds the delay.
	 */
	private long timeDeviceInfo = 0;

	public NetLinxProtocol(NetLinxConnection netLinxConnection) {
		this.netLinxConnection = netLinxConnection;
	}

	/**
	 * Returns the system number learned from the acknowledge, or 0 before one arrives and after
	 * flush.
	 */
	public short getMasterSystemID() {
		return dstSystem;
	}

	/**
	 * Converts text to the byte form used in packets: each char above 126 becomes a dollar sign
	 * followed by its code in uppercase hex, and the result is encoded as ISO-8859-1, so the
	 * output is plain ASCII. For example "Café" becomes "Caf$E9", six bytes, and a char above 0xFF
	 * yields four or more hex digits. Synchronized because every caller shares stringBuilder.
	 */
	private synchronized byte[] getNLString(String originString) {
		stringBuilder.setLength(0);
		final int length = originString.length();
		for (int i = 0; i < length; i++) {
			final char character = originString.charAt(i);
			if (character > 126) {
				// characters outside printable ASCII are escaped as $XX
				stringBuilder.append(String.format("$%02X",(int) character));
			} else {
				stringBuilder.append(character);
			}
		}
		return stringBuilder.toString().getBytes(StringUtils.LATIN1_CHARSET);
	}

	/**
	 * Resets session state for a new connection: encryption off and addressing back to defaults,
	 * except that the source device comes from netLinxConnection.deviceId rather than 0. msgId and
	 * the stored credentials are left unchanged.
	 */
	public void flush() {
		isEcrypted = false;
		dstSystem = 0;
		dstDevice = 0;
		dstPort = 1;
		srcSystem = 0;
		srcDevice = netLinxConnection.deviceId;
		srcPort = 1;
	}

	/**
	 * Called while readBuffer is still being filled, so position counts the bytes received and the
	 * length is read at absolute index 1. A length of 19 needs 19 + 4 = 23 bytes before this
	 * returns true, and at least three bytes must already be present for the length read to
	 * reflect the packet.
	 */
	public boolean containsFullPackage(ByteBuffer readBuffer) {
		int pkgSize = (readBuffer.getShort(DATA_LENGTH_FIELD_OFFSET) & 0xffff);
		return (pkgSize + PROTOCOL_META_SIZE <= readBuffer.position());
	}

	/**
	 * Decodes one packet from the front of a filled buffer and returns whether its checksum
	 * matched; the caller must first confirm containsFullPackage. The buffer is flipped for
	 * reading and, on the normal path, compacted afterwards so the bytes of a following packet
	 * move to the front and filling can resume.
	 */
	public boolean readPackage(ByteBuffer readBuffer) {
		boolean result = false;
		readBuffer.flip();
		checksumInCalculator.clear();
		int packetFullLength = readCommonData(readBuffer);
		// After readCommonData unwraps an envelope the ID is the inner one, so this branch runs
		// only when that ID is still the encryption ID; it only logs, returns false and does not
		// compact the buffer.
		if (netLinxPackage.protocolId == ENCRYPTION_PROTOCOL_ID) {
			dumpPackage();
		} else {
			// Payload readers advance only over the fields they parse; command codes not listed
			// here parse nothing beyond the header.
			switch (netLinxPackage.msgCmd) {
			case COMMAND_INFO:
				readInfoData(readBuffer);
				break;
			case COMMAND_OUTPUT_CHANNEL_ON:
			case COMMAND_OUTPUT_CHANNEL_OFF:
				readChannelData(readBuffer);
				break;
			case COMMAND_LEVEL_VALUE:
				readLevelData(readBuffer);
				break;
			case COMMAND_RECEIVED_COMMAND:
				readCommandData(readBuffer);
				break;
			case COMMAND_SET_TIME_DATE:
			case COMMAND_GET_TIME_DATE:
				readConfigDateData(readBuffer);
				break;
			case COMMAND_MD_0701:
				readCommand0701(readBuffer);
				break;
			case COMMAND_MD_0703:
				readCommand0703(readBuffer);
				break;
			default:
				break;
			}
			// Payload bytes that no reader consumed, such as command text or key query bytes read
			// with absolute gets, are fed to the checksum here, stopping just before the final
			// byte.
			for (int i = readBuffer.position(); i < packetFullLength - 1; i++) {
				byte pkgByte = readBuffer.get();
				checksumInCalculator.addByte(pkgByte);
			}
			// The final byte of the packet is its checksum; for an unwrapped envelope
			// readCommand0704 has already moved the inner checksum into this slot.
			byte pkgCheckSum = readBuffer.get();
			readBuffer.compact();
			result = pkgCheckSum == checksumInCalculator.getCheckSum();
		}
		return result;
	}

	/**
	 * Seven unsigned 16-bit fields in the order commandSetTimeDate writes them: month, day of
	 * month, year, hours, minutes, seconds, day of week.
	 */
	private void readConfigDateData(ByteBuffer readBuffer) {
		netLinxPackage.month = (readBuffer.getShort() & 0xffff);
		checksumInCalculator.addShort(netLinxPackage.month);
		netLinxPackage.monthDay = (readBuffer.getShort() & 0xffff);
		checksumInCalculator.addShort(netLinxPackage.monthDay);
		netLinxPackage.year = (readBuffer.getShort() & 0xffff);
		checksumInCalculator.addShort(netLinxPackage.year);
		netLinxPackage.hours = (readBuffer.getShort() & 0xffff);
		checksumInCalculator.addShort(netLinxPackage.hours);
		netLinxPackage.minutes = (readBuffer.getShort() & 0xffff);
		checksumInCalculator.addShort(netLinxPackage.minutes);
		netLinxPackage.seconds = (readBuffer.getShort() & 0xffff);
		checksumInCalculator.addShort(netLinxPackage.seconds);
		netLinxPackage.weekDay = (readBuffer.getShort() & 0xffff);
		checksumInCalculator.addShort(netLinxPackage.weekDay);
	}

	/**
	 * Device, system and flags always go to netLinxPackage, but the identity block is parsed only
	 * when object and parent ID are both 0, which is the form createDeviceInfo sends. From that
	 * block only the master's IPv4 address is kept, and fireInfoArrivedEvent is raised only in
	 * that case.
	 */
	private void readInfoData(ByteBuffer readBuffer) {
		netLinxPackage.device = readBuffer.getShort();
		checksumInCalculator.addShort(netLinxPackage.device);
		netLinxPackage.system = readBuffer.getShort();
		checksumInCalculator.addShort(netLinxPackage.system);
		netLinxPackage.flags = readBuffer.getShort();
		checksumInCalculator.addShort(netLinxPackage.flags);
		byte objectID = readBuffer.get();
		checksumInCalculator.addByte(objectID);
		byte parentID = readBuffer.get();
		checksumInCalculator.addByte(parentID);
		if (parentID == 0 && objectID == 0) {
			short mfgID = readBuffer.getShort();
			checksumInCalculator.addShort(mfgID);
			short deviceID = readBuffer.getShort();
			checksumInCalculator.addShort(deviceID);
			int i;
			byte serNum;
			// The 16 serial-number bytes are read only to keep the checksum in step.
			for (i = 0; i < 16; i++) {
				serNum = readBuffer.get();
				checksumInCalculator.addByte(serNum);
			}
			short FWID = readBuffer.getShort();
			checksumInCalculator.addShort(FWID);
			// three zero-terminated strings follow
			byte fwVer = 1;
			// Each string runs up to and including its zero byte, which is also added to the
			// checksum; a string with no terminator reads on until the buffer limit throws
			// BufferUnderflowException.
			while (fwVer != 0) {
				fwVer = readBuffer.get();
				checksumInCalculator.addByte(fwVer);
			}
			fwVer = 1;
			while (fwVer != 0) {
				fwVer = readBuffer.get();
				checksumInCalculator.addByte(fwVer);
			}
			fwVer = 1;
			while (fwVer != 0) {
				fwVer = readBuffer.get();
				checksumInCalculator.addByte(fwVer);
			}

			byte extendedAddressType = readBuffer.get();
			checksumInCalculator.addByte(extendedAddressType);
			byte extendedAddressLength = readBuffer.get();
			checksumInCalculator.addByte(extendedAddressLength);
			byte ip4Part;
			// Address types 2 and 6 both store the first four address bytes in ipv4AddressMaster;
			// any extra address bytes are left to the trailing checksum loop in readPackage, and
			// any other type keeps the previous address.
			if (extendedAddressType == 2 && extendedAddressLength >= 4) {
				for (i = 0; i < 4; i++) {
					ip4Part = readBuffer.get();
					checksumInCalculator.addByte(ip4Part);
					netLinxConnection.ipv4AddressMaster[i] = ip4Part;
				}
			} else if (extendedAddressType == 6 && extendedAddressLength >= 4) {
				for (i = 0; i < 4; i++) {
					ip4Part = readBuffer.get();
					checksumInCalculator.addByte(ip4Part);
					netLinxConnection.ipv4AddressMaster[i] = ip4Part;
				}
			}
			netLinxConnection.fireInfoArrivedEvent();
		}
	}

	/**
	 * Stores new credentials and reports whether a new key exchange is needed. The result is true
	 * when encryption is already on, or when either value changed, with null versus non-null
	 * counting as a change. With ("u", "p") stored and encryption off, setArc("u", "p") returns
	 * false and setArc("u", "q") returns true. The new values are stored in every case.
	 */
	public boolean setArc(String sArcU, String sArcP) {
		boolean result = isEcrypted;

		if (!result) {
			if (sArcU != null) {
				if ((this.sArcU == null) || (sArcU.compareTo(this.sArcU) != 0)) {
					result = true;
				} else {
					result = false;
				}
			} else {
				if (this.sArcU != null) {
					result = true;
				} else {
					result = false;
				}
			}
		}

		if (!result) {
			if (sArcP != null) {
				if ((this.sArcP == null) || (sArcP.compareTo(this.sArcP) != 0)) {
					result = true;
				} else {
					result = false;
				}
			} else {
				if (this.sArcP != null) {
					result = true;
				} else {
					result = false;
				}
			}
		}

		this.sArcU = sArcU;
		this.sArcP = sArcP;

		return result;
	}

	/**
	 * Answers the master's key query only when both credentials are set. The first four payload
	 * bytes, zero-padded to 16, form the query; it is passed with the credential bytes to
	 * Bar.arcSetKey, and the same 16 bytes are sent back under COMMAND_DM_0702. Absolute gets
	 * leave position unchanged, so readPackage still checksums those four bytes. Without
	 * credentials a dialog message is posted and nothing is sent.
	 */
	private void readCommand0701(ByteBuffer readBuffer) {
		if ((sArcU != null) && (sArcP != null)) {
			final int i = readBuffer.position();
			final byte RQuery[] = { readBuffer.get(i), readBuffer.get(i + 1), readBuffer.get(i + 2), readBuffer.get(i + 3), 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
					0x00, 0x00 };
			try {
				// String.getBytes() without an argument encodes with the platform default charset.
				Bar.arcSetKey(RQuery, sArcU.getBytes(), sArcP.getBytes());
			} catch (Exception e) {
				Logger.d(e.toString());
				return;
			}
			checksumOutCalculator.clear();
			final ByteBuffer buffer = netLinxConnection.getSendBuffer();
			writeHeaderData(buffer, dstSystem);

			checksumOutCalculator.addShort(COMMAND_DM_0702);
			buffer.putShort(COMMAND_DM_0702);

			// A fixed short value 1 precedes the 16 query bytes.
			final short stringSize = 0x0001;
			checksumOutCalculator.addShort(stringSize);
			buffer.putShort(stringSize);
			writeString(buffer, RQuery);

			writeFooterData(buffer);

			netLinxConnection.send(buffer);
		} else {
			HelperReceiver1.receiveMessage(8,"DialogMsg", Application.getContext().getResources().getString(R.string.connection_encrypted), "DialogIcon", ToastMaker.ToastType.INFORMATION.toString());
		}
	}

	/**
	 * Reads the second payload byte without moving position: 3 turns encryption on, and any other
	 * value turns it off and posts the same dialog message as missing credentials. On success
	 * Bar.arcInitKey runs before sendDeviceInfo, so the key is set up before the device info is
	 * sent, and isEcrypted is already true by then.
	 */
	public void readCommand0703(ByteBuffer readBuffer) {
		final byte result = readBuffer.get(readBuffer.position() + 1);

		isEcrypted = result == 3;
		if (isEcrypted) {
			Bar.arcInitKey();
			sendDeviceInfo();
		} else {
			HelperReceiver1.receiveMessage(8,"DialogMsg", Application.getContext().getResources().getString(R.string.connection_encrypted), "DialogIcon", ToastMaker.ToastType.INFORMATION.toString());
		}
	}

	/**
	 * Unwraps an envelope inside the backing array, where pSize is the whole envelope length. The
	 * pSize - 14 inner bytes are passed to crypt, the inner checksum at pSize - 2 is copied over
	 * the outer one at pSize - 1 and its old slot is zeroed, and position jumps to 13, the first
	 * inner byte. For a 23-byte inner packet pSize is 37. Array indexes are used as buffer
	 * indexes, so the packet must start at index 0. An envelope shorter than 14 bytes is left
	 * untouched and 0 is returned.
	 */
	public int readCommand0704(ByteBuffer readBuffer, int pSize) {
		final byte[] p = readBuffer.array();
		int result = 0;
		if (pSize >= ENCRYPTION_PROTOCOL_SIZE) {
			// decrypt in place and move the checksum byte, then skip the encryption header
			crypt(p, pSize - ENCRYPTION_PROTOCOL_SIZE);
			System.arraycopy(p, pSize - 2, p, pSize - 1, 1);
			p[pSize - 2] = 0;
			readBuffer.position(13);
			result = ENCRYPTION_PROTOCOL_SIZE;
		}
		return result;
	}

	/**
	 * Synchronized so that concurrent callers cannot interleave the two Bar calls.
	 */
	private synchronized void crypt(byte[] p, int len) {
		Bar.arcDisturbKey(p);
		Bar.arcCrypt(p, len);
	}

	/**
	 * With encryption on, wraps a finished packet in place, where the packet starts at position 0
	 * and the limit marks its end. The packet is shifted to index 13, a 13-byte header is written
	 * in front, the inner bytes are passed to crypt, and an 8-bit sum checksum is appended. A
	 * 23-byte packet becomes 37 bytes with a length field of 33. The buffer's capacity must allow
	 * the packet length + 14; with encryption off the packet is returned unchanged.
	 */
	public ByteBuffer getPackage(ByteBuffer packet) {
		if (isEcrypted) {
			// remaining equals the packet length because writeFooterData left the buffer flipped
			// at position 0.
			final int packetLength = packet.remaining();
			packet.limit(packetLength + ENCRYPTION_PROTOCOL_SIZE);

			final byte[] p = packet.array();
			System.arraycopy(p, 0, p, 13, packetLength);

			packet.position(0);
			packet.put((byte) 4);
			// The length field counts everything except the 4 framing bytes: (n + 14) - 4.
			packet.putShort((short) (packetLength + 14 - 4));
			packet.putShort(srcSystem);
			packet.putShort(srcDevice);
			packet.put((byte) 1);
			packet.put((byte) 4);

			// The low 32 bits of the current time in milliseconds are written high byte first.
			final long l = System.currentTimeMillis();
			packet.put((byte) (l >> 24));
			packet.put((byte) (l >> 16));
			packet.put((byte) (l >> 8));
			packet.put((byte) (l));

			crypt(p, packetLength);
			// crypt works on the array directly, so position is moved past the inner bytes by hand
			// before the checksum is appended.
			packet.position(packet.position() + packetLength);

			final int len = packet.position();
			// The envelope checksum is the sum of all earlier bytes taken as unsigned, keeping
			// only the low 8 bits; bytes summing to 0x1A3 give 0xA3.
			int sum = 0;
			for (int i = 0; i < len; i++) {
				sum += packet.get(i) & 0xFF;
			}

			packet.put((byte) sum);
			packet.flip();
		}
		return packet;
	}

	/**
	 * Reads a command payload, and only type 1 (one byte per char) is decoded; any other type
	 * leaves command null. The text is read straight from the backing array without moving
	 * position, so the trailing loop in readPackage checksums it afterwards. A length larger than
	 * the remaining bytes (which still include the checksum byte) is logged and leaves command
	 * null.
	 */
	private void readCommandData(ByteBuffer readBuffer) {
		readDevPortSys(readBuffer);
		byte valueType = readBuffer.get();
		checksumInCalculator.addByte(valueType);
		int stringLength = 0xFFFF & readBuffer.getShort();
		checksumInCalculator.addShort(stringLength);
		netLinxPackage.command = null;
		switch (valueType) {
		case COMMAND_VALUE_TYPE_CHAR:
			if (stringLength > readBuffer.remaining()) {
				Logger.d("Command length " + stringLength + " exceeds package data");
				netLinxPackage.command = null;
				break;
			}
			final byte[] array = readBuffer.array();
			try {
				netLinxPackage.command = new String(array, readBuffer.position(), stringLength, "ISO-8859-1");
			} catch (UnsupportedEncodingException e1) {
				Logger.w(e1);
				netLinxPackage.command = null;
			}
			// commands starting with "tpc" are decoded as UTF-8
			if ((netLinxPackage.command != null) && (netLinxPackage.command.trim().length() > 2)) {
				if (netLinxPackage.command.trim().substring(0, 3).toLowerCase().equals("tpc")) {
					try {
						netLinxPackage.command = new String(array, readBuffer.position(), stringLength, "UTF-8");
					} catch (UnsupportedEncodingException e1) {
						Logger.w(e1);
						netLinxPackage.command = null;
					}
				}
			}
			break;
		}
	}

	/**
	 * Parses a level payload into level and levelValue, with the type byte choosing width and
	 * sign. An unlisted type reads no value and leaves levelValue from an earlier package; its
	 * bytes go to the trailing checksum loop in readPackage.
	 */
	private void readLevelData(ByteBuffer readBuffer) {
		readDevPortSys(readBuffer);
		netLinxPackage.level = readBuffer.getShort();
		checksumInCalculator.addShort(netLinxPackage.level);
		byte levelValueType = readBuffer.get();
		checksumInCalculator.addByte(levelValueType);
		switch (levelValueType) {
		// The same byte 0xFF gives 255 as BYTE but -1 as CHAR; INT and SINT differ the same way
		// for 16 bits.
		case LEVEL_VALUE_TYPE_BYTE:
			byte byteValue = readBuffer.get();
			checksumInCalculator.addByte(byteValue);
			netLinxPackage.levelValue = byteValue & 0xFF;
			break;
		case LEVEL_VALUE_TYPE_CHAR:
			byteValue = readBuffer.get();
			checksumInCalculator.addByte(byteValue);
			netLinxPackage.levelValue = byteValue;
			break;
		case LEVEL_VALUE_TYPE_INT:
			netLinxPackage.levelValue = readBuffer.getShort() & 0xffff;
			checksumInCalculator.addShort(netLinxPackage.levelValue);
			break;
		case LEVEL_VALUE_TYPE_SINT:
			netLinxPackage.levelValue = readBuffer.getShort();
			checksumInCalculator.addShort(netLinxPackage.levelValue);
			break;
		// The raw int feeds the checksum before it is reread as unsigned and clamped, so
		// 0xFFFFFFFF becomes 4294967295 and then 999999999.
		case LEVEL_VALUE_TYPE_ULONG:
			netLinxPackage.levelValue = readBuffer.getInt();
			checksumInCalculator.addInt(netLinxPackage.levelValue);
			netLinxPackage.levelValue = getLevelValue(netLinxPackage.levelValue & 0xffffffffL);
			break;
		case LEVEL_VALUE_TYPE_LONG:
			netLinxPackage.levelValue = readBuffer.getInt();
			checksumInCalculator.addInt(netLinxPackage.levelValue);
			break;
		case LEVEL_VALUE_TYPE_FLOAT:
			// mark and reset rewind so the same four bytes are read again as an int, giving the
			// checksum the raw bits rather than a converted value.
			readBuffer.mark();
			float floatValue = readBuffer.getFloat();
			readBuffer.reset();
			netLinxPackage.levelValue = getLevelValue(floatValue);
			checksumInCalculator.addInt(readBuffer.getInt());
			break;
		case LEVEL_VALUE_TYPE_DOUBLE:
			readBuffer.mark();
			double doubleValue = readBuffer.getDouble();
			readBuffer.reset();
			netLinxPackage.levelValue = getLevelValue(doubleValue);
			// the double's bytes are added to the checksum as two ints
			checksumInCalculator.addInt(readBuffer.getInt());
			checksumInCalculator.addInt(readBuffer.getInt());
			break;
		}
	}

	/**
	 * Device, port and system, in the order shared by channel, level and command payloads.
	 */
	private void readDevPortSys(ByteBuffer readBuffer) {
		netLinxPackage.device = readBuffer.getShort();
		checksumInCalculator.addShort(netLinxPackage.device);
		netLinxPackage.port = readBuffer.getShort();
		checksumInCalculator.addShort(netLinxPackage.port);
		netLinxPackage.system = readBuffer.getShort();
		checksumInCalculator.addShort(netLinxPackage.system);

	}
	
	/**
	 * Clamps to ±999999999 before narrowing to int.
	 */
	private int getLevelValue(long value) {
		return (int)Math.min(LEVEL_RANGE_MAX, Math.max(value, LEVEL_RANGE_MIN));
	}
	
	/**
	 * The comparison runs in float, where 999999999 rounds to 1.0E9, so a clamped float gives
	 * 1000000000 or -1000000000; fractions truncate toward zero, so -3.7f gives -3.
	 */
	private int getLevelValue(float value) {
		return (int)Math.min(LEVEL_RANGE_MAX, Math.max(value, LEVEL_RANGE_MIN));
	}
	
	/**
	 * A double holds the bounds exactly, so clamping gives ±999999999; 12.9 becomes 12.
	 */
	private int getLevelValue(double value) {
		return (int)Math.min(LEVEL_RANGE_MAX, Math.max(value, LEVEL_RANGE_MIN));
	}

	/**
	 * Channel payloads add the channel number after device, port and system.
	 */
	private void readChannelData(ByteBuffer readBuffer) {
		readDevPortSys(readBuffer);
		netLinxPackage.channel = readBuffer.getShort();
		checksumInCalculator.addShort(netLinxPackage.channel);
	}

	/**
	 * Reads the common header into netLinxPackage and returns the packet's full length including
	 * the 4 framing bytes. For an envelope the length comes from the outer header; the envelope is
	 * then unwrapped and the checksum restarted, so only the inner packet, whose own ID and length
	 * are read next, is checked. The field order must match writeHeaderData.
	 */
	private int readCommonData(ByteBuffer readBuffer) {
		netLinxPackage.protocolId = readBuffer.get();

		checksumInCalculator.addByte(netLinxPackage.protocolId);
		netLinxPackage.dataLength = readBuffer.getShort() & 0xffff;
		checksumInCalculator.addShort(netLinxPackage.dataLength);
		int packetFullLength = 0;
		if (netLinxPackage.protocolId == ENCRYPTION_PROTOCOL_ID) {
			packetFullLength = PROTOCOL_META_SIZE + netLinxPackage.dataLength;
			readCommand0704(readBuffer, PROTOCOL_META_SIZE + netLinxPackage.dataLength);

			// read the header of the decrypted inner packet
			checksumInCalculator.clear();

			netLinxPackage.protocolId = readBuffer.get();

			checksumInCalculator.addByte(netLinxPackage.protocolId);
			netLinxPackage.dataLength = readBuffer.getShort() & 0xffff;
			checksumInCalculator.addShort(netLinxPackage.dataLength);
		} else {
			packetFullLength = PROTOCOL_META_SIZE + netLinxPackage.dataLength;
		}
		netLinxPackage.flags = readBuffer.getShort();
		checksumInCalculator.addShort(netLinxPackage.flags);
		netLinxPackage.dstSystem = readBuffer.getShort();
		checksumInCalculator.addShort(netLinxPackage.dstSystem);
		netLinxPackage.dstDevice = readBuffer.getShort();
		checksumInCalculator.addShort(netLinxPackage.dstDevice);
		netLinxPackage.dstPort = readBuffer.getShort();
		checksumInCalculator.addShort(netLinxPackage.dstPort);
		netLinxPackage.srcSystem = readBuffer.getShort();
		checksumInCalculator.addShort(netLinxPackage.srcSystem);
		netLinxPackage.srcDevice = readBuffer.getShort();
		checksumInCalculator.addShort(netLinxPackage.srcDevice);
		netLinxPackage.srcPort = readBuffer.getShort();
		checksumInCalculator.addShort(netLinxPackage.srcPort);
		netLinxPackage.hopCount = readBuffer.get();
		checksumInCalculator.addByte(netLinxPackage.hopCount);
		netLinxPackage.msgId = readBuffer.getShort();
		checksumInCalculator.addShort(netLinxPackage.msgId);
		netLinxPackage.msgCmd = readBuffer.getShort();
		checksumInCalculator.addShort(netLinxPackage.msgCmd);

		return packetFullLength;
	}

	/**
	 * Acts on the packet last parsed by readPackage. It returns false only on a blink timeout;
	 * every other case returns true.
	 */
	public boolean handlePackage() {
		boolean result = true;
		// Every package except a blink refreshes the idle timer, so blinks alone cannot keep the
		// link alive past the delay.
		if (netLinxPackage.msgCmd != COMMAND_BLINK) {
			timeDeviceInfo = System.currentTimeMillis();
		}
		switch (netLinxPackage.msgCmd) {
		// A NAK is answered by sending the device information again.
		case COMMAND_NAK:
			ByteBuffer buffer = netLinxConnection.getSendBuffer();
			netLinxConnection.send(createDeviceInfo(buffer));
			break;
		case COMMAND_ACKNOWLEDGE:
			// Addresses are swapped: the acknowledge's destination becomes this device's source
			// and its source becomes the destination used by every later header.
			srcSystem = netLinxPackage.dstSystem;
			srcDevice = netLinxPackage.dstDevice;
			srcPort = netLinxPackage.dstPort;
			dstSystem = netLinxPackage.srcSystem;
			dstDevice = netLinxPackage.srcDevice;
			dstPort = netLinxPackage.srcPort;
			// Order matters: handshake flag and connected event first, then the configuration
			// burst, the G4WC command and the start-up string, all built with the addresses just
			// set.
			netLinxConnection.shookHands();
			netLinxConnection.fireConnectedEvent();
			sendConfigurations();
			sendCommandG4WC();
			sendStartUpString();
			break;
		case COMMAND_PING_REQUEST:
			netLinxConnection.send(createPingResponse(netLinxConnection.getSendBuffer()));
			netLinxConnection.fireConnectStatusEvent((isEcrypted) ? CONNECTION_LEVEL_ENCRYPTION_BLINK_OFF : CONNECTION_LEVEL_BLINK_OFF);
			break;
		case COMMAND_OUTPUT_CHANNEL_ON: {
			final Integer portCode = ModelsHelper.createPortCode(netLinxPackage.port, netLinxPackage.channel);
			netLinxConnection.fireChannelChangeEvent(portCode, true);
		}
			break;
		case COMMAND_OUTPUT_CHANNEL_OFF: {
			final Integer portCode = ModelsHelper.createPortCode(netLinxPackage.port, netLinxPackage.channel);
			netLinxConnection.fireChannelChangeEvent(portCode, false);
		}
			break;
		case COMMAND_LEVEL_VALUE: {
			// The level number takes the place of the channel when forming the port code.
			final Integer portCode = ModelsHelper.createPortCode(netLinxPackage.port, netLinxPackage.level);
			netLinxConnection.fireLevelChangeEvent(portCode, netLinxPackage.levelValue);
		}
			break;
		case COMMAND_BLINK:
			// no other package for too long: ask for reconnection
			if (System.currentTimeMillis() - timeDeviceInfo > TIME_DEVICE_INFO_DELAY) {
				Logger.i("Reconnecting due to blink timeout");
				return false;
			}
			netLinxConnection.fireConnectStatusEvent((isEcrypted) ? CONNECTION_LEVEL_ENCRYPTION_BLINK_ON : CONNECTION_LEVEL_BLINK_ON );
			break;
		case COMMAND_GET_TIME_DATE:
		case COMMAND_SET_TIME_DATE:
			netLinxConnection.fireTimeArrivedEvent(netLinxPackage.month, netLinxPackage.monthDay, netLinxPackage.year, netLinxPackage.hours, netLinxPackage.minutes, netLinxPackage.seconds,
					netLinxPackage.weekDay);
			break;
		case COMMAND_REQUEST_ETHERNET_IP_ADDRESS:
			buffer = netLinxConnection.getSendBuffer();
			netLinxConnection.send(createIpAddress(buffer));
			break;
		case COMMAND_RECEIVED_COMMAND:
			netLinxConnection.fireCommandArrivedEvent(netLinxPackage.command, netLinxPackage.port);
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Builds the IP address reply, addressed to the requester's system netLinxPackage.srcSystem
	 * rather than dstSystem. After the DHCP flag come four zero-terminated strings: host name,
	 * this device's IP, netmask and gateway; a null field is sent as its terminator alone. The
	 * terminators are written to the buffer without passing through checksumOutCalculator.
	 */
	private ByteBuffer createIpAddress(ByteBuffer buffer) {
		final TPCNetworkInfo tpcNetworkInfo = Application.getNetworkInfo();
		checksumOutCalculator.clear();
		writeHeaderData(buffer, netLinxPackage.srcSystem);

		checksumOutCalculator.addShort(COMMAND_GET_ETHERNET_IP_ADDRESS);
		buffer.putShort(COMMAND_GET_ETHERNET_IP_ADDRESS);
		final int dhcpFlag = (tpcNetworkInfo.isDhcp) ? FLAG_DHCP : FLAG_STATIC;
		checksumOutCalculator.addByte((byte) dhcpFlag);
		buffer.put((byte) dhcpFlag);
		if (tpcNetworkInfo.netHost != null) {
			final byte[] host = getNLString(tpcNetworkInfo.netHost);
			writeString(buffer, host);
		}
		buffer.put(ZERO_BYTE);

		writeString(buffer, getNLString(netLinxConnection.getIpString()));
		buffer.put(ZERO_BYTE);
		if (tpcNetworkInfo.netMask != null) {
			final byte[] netMask = getNLString(tpcNetworkInfo.netMask);
			writeString(buffer, netMask);
		}
		buffer.put(ZERO_BYTE);
		if (tpcNetworkInfo.gateway != null) {
			final byte[] gateway = getNLString(tpcNetworkInfo.gateway);
			writeString(buffer, gateway);
		}
		buffer.put(ZERO_BYTE);
		writeFooterData(buffer);
		return buffer;
	}

	/**
	 * Writes each byte and adds it to the outgoing checksum; callers append any terminator
	 * themselves.
	 */
	private void writeString(ByteBuffer buffer, final byte[] str) {
		for (byte strByte : str) {
			checksumOutCalculator.addByte(strByte);
			buffer.put(strByte);
		}
	}

	/**
	 * Builds the device-information packet with DEV_INFO_FLAGS, in the layout readInfoData parses.
	 * It writes device and system, zero flags, object and parent ID 0 so that the identity block
	 * follows, a short 1 and deviceAmxId in the two ID slots, 16 serial bytes and FWID. Then come
	 * the version, model and manufacturer strings, each zero-terminated, and finally the extended
	 * address.
	 */
	private ByteBuffer createDeviceInfo(ByteBuffer buffer) {
		checksumOutCalculator.clear();
		writeHeaderData(buffer, DEV_INFO_FLAGS, dstSystem);
		checksumOutCalculator.addShort(COMMAND_INFO);
		buffer.putShort(COMMAND_INFO);
		checksumOutCalculator.addShort(srcDevice);
		buffer.putShort(srcDevice);
		checksumOutCalculator.addShort(srcSystem);
		buffer.putShort(srcSystem);
		checksumOutCalculator.addShort((short) 0);
		buffer.putShort((short) 0);
		checksumOutCalculator.addByte((byte) 0);
		buffer.put((byte) 0);
		checksumOutCalculator.addByte((byte) 0);
		buffer.put((byte) 0);
		checksumOutCalculator.addShort((short) 1);
		buffer.putShort((short) 1);
		checksumOutCalculator.addShort(netLinxConnection.deviceAmxId);
		buffer.putShort(netLinxConnection.deviceAmxId);
		writeString(buffer, serialNumber);
		checksumOutCalculator.addShort(FWID);
		buffer.putShort(FWID);
		writeString(buffer, version);
		buffer.put(ZERO_BYTE);
		writeString(buffer, deviceId);
		buffer.put(ZERO_BYTE);
		writeString(buffer, manufacture);
		buffer.put(ZERO_BYTE);
		writeExtendedAddress(buffer);
		writeFooterData(buffer);
		return buffer;
	}

	/**
	 * A 4-byte ipv4Address is written as type 2, length 4 and the four bytes, which is the form
	 * readInfoData stores into ipv4AddressMaster.
	 */
	private void writeExtendedAddress(ByteBuffer buffer) {
		checksumOutCalculator.addByte(EXTENDED_ADDRESS_TYPE_IPV4);
		buffer.put(EXTENDED_ADDRESS_TYPE_IPV4);
		final byte addressLength = (byte) netLinxConnection.ipv4Address.length;
		checksumOutCalculator.addByte(addressLength);
		buffer.put(addressLength);
		for (byte addressByte : netLinxConnection.ipv4Address) {
			checksumOutCalculator.addByte(addressByte);
			buffer.put(addressByte);
		}
	}

	/**
	 * The ping reply carries device, system, a short 1, the device ID and the extended address:
	 * the device-info fields without the serial, firmware ID and strings.
	 */
	private ByteBuffer createPingResponse(ByteBuffer buffer) {
		checksumOutCalculator.clear();
		writeHeaderData(buffer, dstSystem);
		checksumOutCalculator.addShort(COMMAND_PING_RESPONSE);
		buffer.putShort(COMMAND_PING_RESPONSE);
		checksumOutCalculator.addShort(srcDevice);
		buffer.putShort(srcDevice);
		checksumOutCalculator.addShort(srcSystem);
		buffer.putShort(srcSystem);
		checksumOutCalculator.addShort((short) 1);
		buffer.putShort((short) 1);
		checksumOutCalculator.addShort(netLinxConnection.deviceAmxId);
		buffer.putShort(netLinxConnection.deviceAmxId);
		writeExtendedAddress(buffer);
		writeFooterData(buffer);
		return buffer;
	}

	/**
	 * The data size counts everything after the ID and length fields up to here, so a header-only
	 * packet at position 22 gets 19. writeHeaderData left the length out of the checksum, so it is
	 * added now, before the checksum byte is written. Must be the last write, since it flips the
	 * buffer ready for sending.
	 */
	private void writeFooterData(ByteBuffer buffer) {
		final int dataSize = buffer.position() - (PROTOCOL_ID_FIELD_SIZE + DATA_SIZE_FIELD_SIZE);// calc data size
		checksumOutCalculator.addShort(dataSize);
		buffer.putShort(DATA_LENGTH_FIELD_OFFSET, (short) dataSize);
		buffer.put(checksumOutCalculator.getCheckSum());
		buffer.flip();

	}

	private void writeHeaderData(ByteBuffer buffer, short system) {
		writeHeaderData(buffer, DEFAULT_FLAGS, system);
	}

	/**
	 * Clears the buffer and writes the 20-byte header: ID, a zero length placeholder that
	 * writeFooterData patches, flags, the given system, dstDevice, dstPort, the three source
	 * fields, hop count 15 and the next msgId. Callers clear checksumOutCalculator first, because
	 * every field here except the placeholder is added to it.
	 */
	private void writeHeaderData(ByteBuffer buffer, short flags, short system) {
		buffer.clear();
		checksumOutCalculator.addByte(ICSP_PROTOCOL_ID);
		buffer.put(ICSP_PROTOCOL_ID);
		buffer.putShort(ENCODE_LENGTH);// here will be data length
		checksumOutCalculator.addShort(flags);
		buffer.putShort(flags);
		checksumOutCalculator.addShort(system);
		buffer.putShort(system);
		checksumOutCalculator.addShort(dstDevice);
		buffer.putShort(dstDevice);
		checksumOutCalculator.addShort(dstPort);
		buffer.putShort(dstPort);
		checksumOutCalculator.addShort(srcSystem);
		buffer.putShort(srcSystem);
		checksumOutCalculator.addShort(srcDevice);
		buffer.putShort(srcDevice);
		checksumOutCalculator.addShort(srcPort);
		buffer.putShort(srcPort);
		checksumOutCalculator.addByte(DEFAULT_HOP_COUNT);
		buffer.put(DEFAULT_HOP_COUNT);// hopcount
		msgId = (short) (msgId + 1);
		checksumOutCalculator.addShort(msgId);
		buffer.putShort(msgId);// messageID
	}

	/**
	 * For a port that has levels, sends one level-count packet with the highest level number,
	 * taken from the sorted set, and then one level-size packet per level; a port with no level
	 * set sends nothing.
	 */
	private void sendLevels(short port) {
		final Tp4Project tp4Project = netLinxConnection.tp4Project;
		final TreeSet<Short> levels = tp4Project.portLevels.get(port);
		if (levels != null) {
			final Short maxLevel = levels.last();
			if (maxLevel != null) {
				netLinxConnection.send(createLevelCount(port, maxLevel, netLinxConnection.getSendBuffer()));
				for (Short level : levels) {
					netLinxConnection.send(createLevelSize(port, level, netLinxConnection.getSendBuffer()));
				}
			}
		}
	}

	/**
	 * Configuration burst after the acknowledge: a port count only when there is more than one
	 * port, then string and command size limits for port 0. Each port numbered 1 or more then
	 * sends, in ascending order, its levels and, only when its highest channel code exceeds 255, a
	 * channel count. It ends with the end-of-parameters packet and a time request, whose reply
	 * handlePackage passes to fireTimeArrivedEvent.
	 */
	private void sendConfigurations() {
		final Tp4Project tp4Project = netLinxConnection.tp4Project;
		if (tp4Project.portCount > 1) {
			netLinxConnection.send(createPortCount(tp4Project.portCount, netLinxConnection.getSendBuffer()));
		}
		netLinxConnection.send(createStringSize((short) 0, netLinxConnection.getSendBuffer()));
		netLinxConnection.send(createCommandSize((short) 0, netLinxConnection.getSendBuffer()));
		final TreeMap<Short, ArrayList<BaseModel>> portsTree = tp4Project.portTree;
		Short port;
		ArrayList<BaseModel> models;
		for (Iterator<Short> iterator = portsTree.keySet().iterator(); iterator.hasNext();) {
			port = iterator.next();
			int i = port.shortValue();
			if (i>=1) {
				sendLevels(port);
				int maxChannelCode = 0;
				models = portsTree.get(port);
				for (BaseModel model : models) {
					if (model.hasChannel()) {
						int intChanelCode = model.getChannelCode();
						if (intChanelCode > maxChannelCode) {
							maxChannelCode = intChanelCode;
						}
					}
				}
				if (maxChannelCode > 255) {
					netLinxConnection.send(createOutputChannelCount(port, (short) maxChannelCode, netLinxConnection.getSendBuffer()));
				}
			}
		}
		netLinxConnection.send(createParametricInfoEOT(netLinxConnection.getSendBuffer()));
		netLinxConnection.send(commandRequestCurrentTimeDate(netLinxConnection.getSendBuffer()));

	}

	/**
	 * Sent on port 1, and only when the project has a non-empty start-up string.
	 */
	private void sendStartUpString() {
		Tp4Project tp4Project = netLinxConnection.tp4Project;
		String startupString = tp4Project.startupString;
		if ((startupString != null) && (startupString.length() > 0)) {
			netLinxConnection.send(createString((short) 1, startupString, netLinxConnection.getSendBuffer()));
		}
	}

	/**
	 * The length field is the byte count after getNLString, so each escaped char counts three or
	 * more bytes.
	 */
	ByteBuffer createString(short port, String string, ByteBuffer buffer) {
		checksumOutCalculator.clear();
		writeHeaderData(buffer, dstSystem);
		checksumOutCalculator.addShort(COMMAND_STRING);
		buffer.putShort(COMMAND_STRING);
		checksumOutCalculator.addShort(srcDevice);
		buffer.putShort(srcDevice);
		checksumOutCalculator.addShort(port);
		buffer.putShort(port);
		checksumOutCalculator.addShort(srcSystem);
		buffer.putShort(srcSystem);
		final byte type = 1;
		checksumOutCalculator.addByte(type);
		buffer.put(type);// 01
		final byte[] str = getNLString(string);
		short stringLength = (short) str.length;
		checksumOutCalculator.addShort(stringLength);
		buffer.putShort(stringLength);
		writeString(buffer, str);
		writeFooterData(buffer);
		return buffer;
	}

	private void sendCommandG4WC() {
		// The text is built from the quoted device name, the IP string and the fixed fields 5900
		// and 0, and is sent as a command on port 1.
		String sCmd = "G4WC-\"" + netLinxConnection.deviceName + "\"," + netLinxConnection.getIpString() + ",5900,0";
		netLinxConnection.send(createCommand((short) 1, sCmd, netLinxConnection.getSendBuffer()));

	}

	/**
	 * Same layout as createString but with COMMAND_COMMAND; the text is escaped by getNLString and
	 * its length is the escaped byte count.
	 */
	ByteBuffer createCommand(short port, String command, ByteBuffer buffer) {
		checksumOutCalculator.clear();
		writeHeaderData(buffer, dstSystem);
		checksumOutCalculator.addShort(COMMAND_COMMAND);
		buffer.putShort(COMMAND_COMMAND);
		checksumOutCalculator.addShort(srcDevice);
		buffer.putShort(srcDevice);
		checksumOutCalculator.addShort(port);
		buffer.putShort(port);
		checksumOutCalculator.addShort(srcSystem);
		buffer.putShort(srcSystem);
		final short type = 1;
		checksumOutCalculator.addShort(type);
		buffer.put((byte) type);
		final byte[] cmd = getNLString(command);
		short commandLength = (short) cmd.length;
		checksumOutCalculator.addShort(commandLength);
		buffer.putShort(commandLength);
		writeString(buffer, cmd);
		writeFooterData(buffer);

		return buffer;
	}

	/**
	 * sendConfigurations sends this after all size and count packets and before the time request.
	 */
	private ByteBuffer createParametricInfoEOT(ByteBuffer buffer) {
		checksumOutCalculator.clear();
		writeHeaderData(buffer, dstSystem);
		checksumOutCalculator.addShort(COMMAND_PARAMETRIC_INFO_EOT);
		buffer.putShort(COMMAND_PARAMETRIC_INFO_EOT);
		checksumOutCalculator.addShort(srcDevice);
		buffer.putShort(srcDevice);
		checksumOutCalculator.addShort(srcSystem);
		buffer.putShort(srcSystem);
		writeFooterData(buffer);
		return buffer;
	}

	/**
	 * Advertises a 1024-byte limit for single-byte command text on the given port;
	 * sendConfigurations passes port 0.
	 */
	private ByteBuffer createCommandSize(short port, ByteBuffer buffer) {
		checksumOutCalculator.clear();
		writeHeaderData(buffer, dstSystem);
		checksumOutCalculator.addShort(COMMAND_COMMAND_SIZE);
		buffer.putShort(COMMAND_COMMAND_SIZE);
		checksumOutCalculator.addShort(srcDevice);
		buffer.putShort(srcDevice);
		checksumOutCalculator.addShort(port);
		buffer.putShort(port);
		checksumOutCalculator.addShort(srcSystem);
		buffer.putShort(srcSystem);
		checksumOutCalculator.addByte(COMMAND_VALUE_TYPE_CHAR);
		buffer.put(COMMAND_VALUE_TYPE_CHAR);
		checksumOutCalculator.addShort(MAX_COMMAND_SIZE);
		buffer.putShort(MAX_COMMAND_SIZE);
		writeFooterData(buffer);
		return buffer;
	}

	/**
	 * Same as createCommandSize but advertises the string limit under COMMAND_STRING_SIZE.
	 */
	private ByteBuffer createStringSize(short port, ByteBuffer buffer) {
		checksumOutCalculator.clear();
		writeHeaderData(buffer, dstSystem);
		checksumOutCalculator.addShort(COMMAND_STRING_SIZE);
		buffer.putShort(COMMAND_STRING_SIZE);
		checksumOutCalculator.addShort(srcDevice);
		buffer.putShort(srcDevice);
		checksumOutCalculator.addShort(port);
		buffer.putShort(port);
		checksumOutCalculator.addShort(srcSystem);
		buffer.putShort(srcSystem);
		checksumOutCalculator.addByte(COMMAND_VALUE_TYPE_CHAR);
		buffer.put(COMMAND_VALUE_TYPE_CHAR);
		checksumOutCalculator.addShort(MAX_STRING_SIZE);
		buffer.putShort(MAX_STRING_SIZE);
		writeFooterData(buffer);
		return buffer;
	}

	/**
	 * Sent only for ports whose highest channel code exceeds 255.
	 */
	private ByteBuffer createOutputChannelCount(short port, short maxChannel, ByteBuffer buffer) {
		checksumOutCalculator.clear();
		writeHeaderData(buffer, dstSystem);
		checksumOutCalculator.addShort(COMMAND_OUTPUT_CHANNEL_COUNT);
		buffer.putShort(COMMAND_OUTPUT_CHANNEL_COUNT);
		checksumOutCalculator.addShort(srcDevice);
		buffer.putShort(srcDevice);
		checksumOutCalculator.addShort(port);
		buffer.putShort(port);
		checksumOutCalculator.addShort(srcSystem);
		buffer.putShort(srcSystem);
		checksumOutCalculator.addShort(maxChannel);
		buffer.putShort(maxChannel);
		writeFooterData(buffer);
		return buffer;
	}

	/**
	 * Per-level packet: the level number, a count of 8, the eight value type codes this class can
	 * parse, and then the byte type code once more.
	 */
	private ByteBuffer createLevelSize(short port, short maxLevel, ByteBuffer buffer) {
		checksumOutCalculator.clear();
		writeHeaderData(buffer, dstSystem);
		checksumOutCalculator.addShort(COMMAND_LEVEL_SIZE);
		buffer.putShort(COMMAND_LEVEL_SIZE);
		checksumOutCalculator.addShort(srcDevice);
		buffer.putShort(srcDevice);
		checksumOutCalculator.addShort(port);
		buffer.putShort(port);
		checksumOutCalculator.addShort(srcSystem);
		buffer.putShort(srcSystem);
		checksumOutCalculator.addShort(maxLevel);
		buffer.putShort(maxLevel);
		final byte levelTypeCount = LEVEL_TYPES_COUNT;
		checksumOutCalculator.addShort(levelTypeCount);
		buffer.put(levelTypeCount);

		final byte[] types = { LEVEL_VALUE_TYPE_BYTE, LEVEL_VALUE_TYPE_CHAR, LEVEL_VALUE_TYPE_INT, LEVEL_VALUE_TYPE_SINT, LEVEL_VALUE_TYPE_ULONG, LEVEL_VALUE_TYPE_LONG, LEVEL_VALUE_TYPE_FLOAT,
				LEVEL_VALUE_TYPE_DOUBLE };
		for (byte type : types) {
			checksumOutCalculator.addByte(type);
			buffer.put(type);
		}

		checksumOutCalculator.addByte(LEVEL_VALUE_TYPE_BYTE);
		buffer.put(LEVEL_VALUE_TYPE_BYTE);
		writeFooterData(buffer);
		return buffer;
	}

	/**
	 * Carries the highest level number of the port as the count.
	 */
	private ByteBuffer createLevelCount(short port, short maxLevel, ByteBuffer buffer) {
		checksumOutCalculator.clear();
		writeHeaderData(buffer, dstSystem);
		checksumOutCalculator.addShort(COMMAND_LEVEL_COUNT);
		buffer.putShort(COMMAND_LEVEL_COUNT);
		checksumOutCalculator.addShort(srcDevice);
		buffer.putShort(srcDevice);
		checksumOutCalculator.addShort(port);
		buffer.putShort(port);
		checksumOutCalculator.addShort(srcSystem);
		buffer.putShort(srcSystem);
		checksumOutCalculator.addShort(maxLevel);
		buffer.putShort(maxLevel);
		writeFooterData(buffer);
		return buffer;
	}

	/**
	 * Sent only when the project has more than one port.
	 */
	private ByteBuffer createPortCount(short maxPort, ByteBuffer buffer) {
		checksumOutCalculator.clear();
		writeHeaderData(buffer, dstSystem);
		checksumOutCalculator.addShort(COMMAND_PORT_COUNT);
		buffer.putShort(COMMAND_PORT_COUNT);
		checksumOutCalculator.addShort(srcDevice);
		buffer.putShort(srcDevice);
		checksumOutCalculator.addShort(srcSystem);
		buffer.putShort(srcSystem);
		checksumOutCalculator.addShort(maxPort);
		buffer.putShort(maxPort);
		writeFooterData(buffer);
		return buffer;
	}

	/**
	 * Uses input code 0x0085; createChannelOn is identical apart from 0x0084.
	 */
	public ByteBuffer createChannelOff(short port, short channel, ByteBuffer buffer) {
		checksumOutCalculator.clear();
		writeHeaderData(buffer, dstSystem);
		checksumOutCalculator.addShort(COMMAND_INPUT_CHANNEL_OFF);
		buffer.putShort(COMMAND_INPUT_CHANNEL_OFF);
		checksumOutCalculator.addShort(srcDevice);
		buffer.putShort(srcDevice);
		checksumOutCalculator.addShort(port);
		buffer.putShort(port);
		checksumOutCalculator.addShort(srcSystem);
		buffer.putShort(srcSystem);
		checksumOutCalculator.addShort(channel);
		buffer.putShort(channel);
		writeFooterData(buffer);
		return buffer;
	}

	public ByteBuffer createChannelOn(short port, short channel, ByteBuffer buffer) {
		checksumOutCalculator.clear();
		writeHeaderData(buffer, dstSystem);
		checksumOutCalculator.addShort(COMMAND_INPUT_CHANNEL_ON);
		buffer.putShort(COMMAND_INPUT_CHANNEL_ON);
		checksumOutCalculator.addShort(srcDevice);
		buffer.putShort(srcDevice);
		checksumOutCalculator.addShort(port);
		buffer.putShort(port);
		checksumOutCalculator.addShort(srcSystem);
		buffer.putShort(srcSystem);
		checksumOutCalculator.addShort(channel);
		buffer.putShort(channel);
		writeFooterData(buffer);
		return buffer;
	}

	/**
	 * Same body as the input channel builders, with the output code chosen by isOn.
	 */
	public ByteBuffer createOutputChannel(boolean isOn, short port, short channel, ByteBuffer buffer) {
		checksumOutCalculator.clear();
		writeHeaderData(buffer, dstSystem);
		checksumOutCalculator.addShort(isOn ? COMMAND_OUTPUT_CHANNEL_ON : COMMAND_OUTPUT_CHANNEL_OFF);
		buffer.putShort(isOn ? COMMAND_OUTPUT_CHANNEL_ON : COMMAND_OUTPUT_CHANNEL_OFF);
		checksumOutCalculator.addShort(srcDevice);
		buffer.putShort(srcDevice);
		checksumOutCalculator.addShort(port);
		buffer.putShort(port);
		checksumOutCalculator.addShort(srcSystem);
		buffer.putShort(srcSystem);
		checksumOutCalculator.addShort(channel);
		buffer.putShort(channel);
		writeFooterData(buffer);
		return buffer;
	}

	/**
	 * The value always goes out as type LONG with a 4-byte signed int; the channel argument
	 * carries the level number.
	 */
	public ByteBuffer createLevelValue(short port, short channel, int levelValue, ByteBuffer buffer) {

		checksumOutCalculator.clear();
		writeHeaderData(buffer, dstSystem);
		checksumOutCalculator.addShort(COMMAND_SEND_LEVEL_VALUE);
		buffer.putShort(COMMAND_SEND_LEVEL_VALUE);
		checksumOutCalculator.addShort(srcDevice);
		buffer.putShort(srcDevice);
		checksumOutCalculator.addShort(port);
		buffer.putShort(port);
		checksumOutCalculator.addShort(srcSystem);
		buffer.putShort(srcSystem);
		checksumOutCalculator.addShort(channel);
		buffer.putShort(channel);
		checksumOutCalculator.addByte(LEVEL_VALUE_TYPE_LONG);
		buffer.put(LEVEL_VALUE_TYPE_LONG);

		checksumOutCalculator.addInt(levelValue);
		buffer.putInt(levelValue);
		writeFooterData(buffer);
		return buffer;
	}

	/**
	 * Writes id before type despite the parameter order, then flag, the three ints, a char-type
	 * string (null is sent as empty with length 0) and a trailing zero short.
	 */
	public ByteBuffer createCustomEvent(short type, short id, short port, short flag, int value1, int value2, int value3, String value, ByteBuffer buffer) {
		final String settingsString = (value == null) ? "" : value;
		checksumOutCalculator.clear();
		writeHeaderData(buffer, dstSystem);
		checksumOutCalculator.addShort(COMMAND_CUSTOM_EVENT);
		buffer.putShort(COMMAND_CUSTOM_EVENT);
		checksumOutCalculator.addShort(srcDevice);
		buffer.putShort(srcDevice);
		checksumOutCalculator.addShort(port);
		buffer.putShort(port);
		checksumOutCalculator.addShort(srcSystem);
		buffer.putShort(srcSystem);
		checksumOutCalculator.addShort(id);
		buffer.putShort(id);
		checksumOutCalculator.addShort(type);
		buffer.putShort(type);
		checksumOutCalculator.addShort(flag);// event flag
		buffer.putShort(flag);
		checksumOutCalculator.addInt(value1);
		buffer.putInt(value1);
		checksumOutCalculator.addInt(value2);
		buffer.putInt(value2);
		checksumOutCalculator.addInt(value3);
		buffer.putInt(value3);

		checksumOutCalculator.addByte(COMMAND_VALUE_TYPE_CHAR);
		buffer.put(COMMAND_VALUE_TYPE_CHAR);

		final byte[] str = getNLString(settingsString);
		final short commandLength = (short) str.length;
		checksumOutCalculator.addShort(commandLength);
		buffer.putShort(commandLength);
		writeString(buffer, str);

		checksumOutCalculator.addShort(ZERO_FLAG);
		buffer.putShort(ZERO_FLAG);
		writeFooterData(buffer);
		return buffer;
	}

	/**
	 * Header and command code only: position 22, a length field of 19 and 23 bytes on the wire.
	 */
	public ByteBuffer commandRequestCurrentTimeDate(ByteBuffer buffer) {
		checksumOutCalculator.clear();
		writeHeaderData(buffer, dstSystem);
		checksumOutCalculator.addShort(COMMAND_REQUEST_TIME_DATE);
		buffer.putShort(COMMAND_REQUEST_TIME_DATE);
		writeFooterData(buffer);
		return buffer;
	}

	/**
	 * The field order matches readConfigDateData, and the values are written as given without
	 * range checks.
	 */
	public ByteBuffer commandSetTimeDate(short month, short monthDay, short year, short hours, short minutes, short seconds, short weekDay, ByteBuffer buffer) {

		checksumOutCalculator.clear();
		writeHeaderData(buffer, dstSystem);
		checksumOutCalculator.addShort(COMMAND_SET_TIME_DATE);
		buffer.putShort(COMMAND_SET_TIME_DATE);
		checksumOutCalculator.addShort(month);
		buffer.putShort(month);
		checksumOutCalculator.addShort(monthDay);
		buffer.putShort(monthDay);
		checksumOutCalculator.addShort(year);
		buffer.putShort(year);
		checksumOutCalculator.addShort(hours);
		buffer.putShort(hours);
		checksumOutCalculator.addShort(minutes);
		buffer.putShort(minutes);
		checksumOutCalculator.addShort(seconds);
		buffer.putShort(seconds);
		checksumOutCalculator.addShort(weekDay);
		buffer.putShort(weekDay);
		writeFooterData(buffer);
		return buffer;
	}

	/**
	 * Builds the device information into the connection's send buffer and sends it in one step.
	 */
	public void sendDeviceInfo() {
		netLinxConnection.send(createDeviceInfo(netLinxConnection.getSendBuffer()));
	}

	/**
	 * Logs the shared netLinxPackage through its toString.
	 */
	public void dumpPackage() {
		Logger.d("dumpPackage=" + netLinxPackage.toString());
	}
}
