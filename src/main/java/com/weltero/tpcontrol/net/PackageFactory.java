/*
 * Builds outgoing packets as byte arrays. createHeader writes a 17-byte header: two leading bytes,
 * the destination and source system/device/port triples, 0x0F and an incremented counter. Each
 * builder then appends a command word and its fields, flips the buffer, and passes it to
 * getPackage, which adds the frame and checksum. The addressing fields and counter are state
 * shared across every call. Because InputNetworkThread.acknowledge overwrites the addressing
 * fields, packets built afterwards carry the peer's addressing.
 */
package com.weltero.tpcontrol.net;

import android.content.Context;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.net.nl.NLProtocolConstants;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class PackageFactory {
	public static final byte P1319_ValueType_ArrayChar = 0x01;
	
	// events
	public static final short CUSTOM_EVENT_CODE_TXT = 1001;
	public static final short CUSTOM_EVENT_CODE_BMP = 1002;
	public static final short CUSTOM_EVENT_CODE_ICO = 1003;
	public static final short CUSTOM_EVENT_CODE_JST = 1004;
	public static final short CUSTOM_EVENT_CODE_JSB = 1005;
	public static final short CUSTOM_EVENT_CODE_JSI = 1006;
	public static final short CUSTOM_EVENT_CODE_FON = 1007;
	public static final short CUSTOM_EVENT_CODE_TEF = 1008;
	public static final short CUSTOM_EVENT_CODE_TEC = 1009;
	public static final short CUSTOM_EVENT_CODE_BWW = 1010;
	public static final short CUSTOM_EVENT_CODE_BCB = 1011;
	public static final short CUSTOM_EVENT_CODE_BCF = 1012;
	public static final short CUSTOM_EVENT_CODE_BCT = 1013;
	public static final short CUSTOM_EVENT_CODE_BRD = 1014;
	public static final short CUSTOM_EVENT_CODE_BOP = 1015;
	
	
	/**
	 * Pre-incremented for each header, so the first packet carries 1. As a short it wraps from
	 * 32767 to -32768.
	 */
	private short counter = 0;
	private short destination_system = 0x0000;
	private short destination_device = 0x0000;
	private short destination_port = 0x0001;
	private short source_system = 0x0000;
	/**
	 * Set by both setSource_device and setDeviceID.
	 */
	private short source_device;
	private short source_port = 0x0001;
	/**
	 * Written into the device-info and ping-response payloads.
	 */
	private byte DeviceId = (byte) 99;

	/**
	 * Copied byte by byte into packets, so it must hold at least four elements.
	 */
	private byte[] ipAddr = new byte[4];

	PackageFactory(Context context) {
	}
	
	/**
	 * Fixed bytes total 74, so the 512-byte buffer leaves room for a version of up to 438 bytes.
	 * Anything longer throws BufferOverflowException. Each string is followed by a zero
	 * terminator.
	 */
	public byte[] createDeviceInfo(String version) {
		ByteBuffer buffer = createHeader((byte) 0x12, 0x200);
		buffer.putShort(NLProtocolConstants.COMMAND_INFO);
		buffer.putShort(source_device);
		buffer.putShort(source_system);
		buffer.putShort((short) 0x0000);

		byte[] payload = new byte[] { 0x00, 0x00, 0x00, 0x01, 0x01, DeviceId,
				0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30,
				0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x02, (byte) 0x90 };
		buffer.put(payload);
		buffer.put(version.getBytes());
		buffer.put((byte) 0);
		buffer.put("Android".getBytes());
		buffer.put((byte) 0);
		buffer.put("TPControl".getBytes());
		buffer.put((byte) 0);
		byte[] addressBytes = { 0x02, 0x04, ipAddr[0], ipAddr[1], ipAddr[2],
				ipAddr[3] };
		buffer.put(addressBytes);
		((Buffer) buffer).flip();
		return getPackage(buffer);
	}

	public byte[] createPingResponse() {
		// This buffer is smaller than the others at 128 bytes, which is enough for this fixed
		// 35-byte body.
		ByteBuffer buffer = createHeader((byte) 0x00, 0x80);
		// CMD_PING_RESPONSE 0x0581
		buffer.putShort(NLProtocolConstants.COMMAND_PING_RESPONSE);
		buffer.putShort(source_device);
		buffer.putShort(source_system);

		byte[] payload = new byte[] { 0x00, 0x01, 0x01, DeviceId, 0x02, 0x04,
				ipAddr[0], ipAddr[1], ipAddr[2], ipAddr[3] };
		buffer.put(payload);
		((Buffer) buffer).flip();
		return getPackage(buffer);
	}

	public byte[] createPortCount() {
		// Read from AppContext each time the packet is built.
		short portCount =AppContext.getInstance().getTp4Data().getProject().getPortCount(); 

		ByteBuffer buffer = createHeader((byte) 0x00, 0x200);
		buffer.putShort(NLProtocolConstants.COMMAND_PORT_COUNT);
		buffer.putShort(source_device);
		buffer.putShort(source_system);
		buffer.putShort(portCount);

		((Buffer) buffer).flip();
		return getPackage(buffer);
	}

	/**
	 * Writes the sender address as device, port, system. Every per-port builder below uses this
	 * order.
	 */
	public byte[] commandOutputChannelCount(short count, short port) {
		ByteBuffer buffer = createHeader((byte) 0x00, 0x200);
		// CMD_COMMAND_OUTPUT_CHANNEL_COUNT 0x0091
		buffer.putShort(NLProtocolConstants.COMMAND_OUTPUT_CHANNEL_COUNT);
		buffer.putShort(source_device);
		buffer.putShort(port);
		buffer.putShort(source_system);
		buffer.putShort(count);
		((Buffer) buffer).flip();
		return getPackage(buffer);
	}

	public byte[] createLevelCount(short criticalChannel, short v) {
		ByteBuffer buffer = createHeader((byte) 0x00, 0x200);
		// CMD_LEVEL_COUNT 0x0092
		buffer.putShort(NLProtocolConstants.COMMAND_LEVEL_COUNT);
		buffer.putShort(source_device);
		buffer.putShort(criticalChannel);
		buffer.putShort(source_system);
		buffer.putShort(v);

		((Buffer) buffer).flip();
		return getPackage(buffer);
	}

	/**
	 * Ends with the same three trailing bytes as createCommandSize.
	 */
	byte[] createStringSize(short criticalChannel) {
		ByteBuffer buffer = createHeader((byte) 0x00, 0x200);
		// CMD_STRING_SIZE 0x0093
		buffer.putShort(NLProtocolConstants.COMMAND_STRING_SIZE);
		buffer.putShort(source_device);
		buffer.putShort(criticalChannel);
		buffer.putShort(source_system);

		buffer.put((byte) 1);
		byte[] padding = {0x00, (byte) 0xC7,};
		buffer.put(padding);
		
		((Buffer) buffer).flip();
		return getPackage(buffer);
	}

	public byte[] createCommandSize(short criticalChannel) {
		ByteBuffer buffer = createHeader((byte) 0x00, 0x200);
		// CMD_COMMAND_SIZE 0x0094
		buffer.putShort(NLProtocolConstants.COMMAND_COMMAND_SIZE);
		buffer.putShort(source_device);
		buffer.putShort(criticalChannel);
		buffer.putShort(source_system);

		buffer.put((byte) 1);
		byte[] padding = {0x00, (byte) 0xC7,};
		buffer.put(padding);
		
		((Buffer) buffer).flip();
		return getPackage(buffer);
	}

	/**
	 * The trailing list names the value types that levelValue can decode, plus 0x09, and ends with
	 * 0x00.
	 */
	public byte[] createLevelSize(short criticalChannel, short v) {
		ByteBuffer buffer = createHeader((byte) 0x00, 0x200);
		// CMD_LEVEL_SIZE 0x0095
		buffer.putShort(NLProtocolConstants.COMMAND_LEVEL_SIZE);
		buffer.putShort(source_device);
		buffer.putShort(criticalChannel);
		buffer.putShort(source_system);

		buffer.putShort(v);
		
		// add data types array
		byte valueType[] = {0x09, 0x10, 0x11, 0x20,
				0x21, 0x40, 0x41, 0x4F, (byte) 0x8F, 0x00};
		
		buffer.put(valueType);
		
		((Buffer) buffer).flip();
		return getPackage(buffer);
	}

	public byte[] createChannelOn(short criticalChannel, short channel) {
		ByteBuffer buffer = createHeader((byte) 0x00, 0x200);
		// CMD_CHANNEL_ON 0x0084
		buffer.putShort(NLProtocolConstants.COMMAND_INPUT_CHANNEL_ON);
		buffer.putShort(source_device);
		buffer.putShort(criticalChannel);
		buffer.putShort(source_system);
		buffer.putShort(channel);
		((Buffer) buffer).flip();
		return getPackage(buffer);
	}

	public byte[] createChannelOff(short criticalChannel, short channel) {
		ByteBuffer buffer = createHeader((byte) 0x00, 0x200);
		// CMD_CHANNEL_OFF 0x0085
		buffer.putShort(NLProtocolConstants.COMMAND_INPUT_CHANNEL_OFF);
		buffer.putShort(source_device);
		buffer.putShort(criticalChannel);
		buffer.putShort(source_system);
		buffer.putShort(channel);
		((Buffer) buffer).flip();
		return getPackage(buffer);
	}

	/**
	 * Always sends type 0x41 with a four-byte int, the form levelValue reads with getInt.
	 */
	public byte[] createLevelValue(short criticalChannel, short v, int value) {
		ByteBuffer buffer = createHeader((byte) 0x00, 0x200);
		// CMD_LEVEL_VALUE 0x008A
		buffer.putShort(NLProtocolConstants.COMMAND_SEND_LEVEL_VALUE);
		buffer.putShort(source_device);
		buffer.putShort(criticalChannel);
		buffer.putShort(source_system);

		buffer.putShort(v);
		// value type: int
		buffer.put((byte) 0x41);
		buffer.putInt(value);

		((Buffer) buffer).flip();
		return getPackage(buffer);
	}

	/**
	 * Unlike the other builders, writes no source address triple. The address goes out as
	 * dotted-decimal text with no terminator.
	 */
	public byte[] createEthernetIPAddress() {
		ByteBuffer buffer = createHeader((byte) 0x00, 0x200);
		buffer.putShort(NLProtocolConstants.COMMAND_GET_ETHERNET_IP_ADDRESS);
		buffer.put((byte) 0);
		buffer.put((byte) 0);

		// Masking prints bytes above 127 as unsigned, so (byte) 0xC0 becomes 192.
		String ip = (short) (ipAddr[0] & 0xFF) + "." + (short) (ipAddr[1] & 0xFF) 
				+ "." + (short) (ipAddr[2] & 0xFF) + "." + (short) (ipAddr[3] & 0xFF);
		buffer.put((byte) 0);
		buffer.put((byte) 0);
		buffer.put((byte) 0);
		buffer.put(ip.getBytes());
		((Buffer) buffer).flip();
		return getPackage(buffer);
	}

	/**
	 * A null string returns null, so callers must check before sending. After 28 bytes of header
	 * and fields, at most 484 text bytes fit in the 512-byte buffer. The bytes use the platform
	 * default charset.
	 */
	public byte[] createString(short criticalChannel, String v) {
		if (v == null) {
			return null;
		}

		ByteBuffer buffer = createHeader((byte) 0x00, 0x200);
		// CMD_STRING 0x008B
		buffer.putShort(NLProtocolConstants.COMMAND_STRING);
		buffer.putShort(source_device);
		buffer.putShort(criticalChannel);
		buffer.putShort(source_system);

		buffer.put(P1319_ValueType_ArrayChar);
		byte[] bytes = v.getBytes();
		buffer.putShort((short) bytes.length);
		buffer.put(bytes);

		((Buffer) buffer).flip();
		return getPackage(buffer);
	}

	/**
	 * Has the same null and size rules as createString. This is the layout handleCommand parses on
	 * input.
	 */
	public byte[] createCommand(short criticalChannel, String v) {
		if (v == null) {
			return null;
		}

		ByteBuffer buffer = createHeader((byte) 0x00, 0x200);
		// CMD_COMMAND 0x008C
		buffer.putShort(NLProtocolConstants.COMMAND_COMMAND);
		buffer.putShort(source_device);
		buffer.putShort(criticalChannel);
		buffer.putShort(source_system);

		buffer.put(P1319_ValueType_ArrayChar);
		byte[] bytes = v.getBytes();
		buffer.putShort((short) bytes.length);
		buffer.put(bytes);

		((Buffer) buffer).flip();
		return getPackage(buffer);
	}

	/**
	 * Unlike createString, a null textParam throws NullPointerException. Fixed fields take 48
	 * bytes, so text is limited to 464 bytes.
	 */
	public byte[] customEvent(short eventCode, short code, short port, short flag, int v1, int v2,
			int v3, String textParam) {
		ByteBuffer buffer = createHeader((byte) 0x00, 0x200);
		// custom event 0x008D
		buffer.putShort(NLProtocolConstants.COMMAND_CUSTOM_EVENT);
		buffer.putShort(source_device);
		buffer.putShort(port);
		buffer.putShort(source_system);

		buffer.putShort(code);
		buffer.putShort(eventCode);
		buffer.putShort(flag);
		buffer.putInt(v1);
		buffer.putInt(v2);
		buffer.putInt(v3);
		buffer.put(P1319_ValueType_ArrayChar);
		byte[] text = textParam.getBytes();
		buffer.putShort((short) text.length);
		// Empty text writes only its zero length.
		if (text.length > 0)
			buffer.put(text);
		buffer.putShort((short) 0x0);

		((Buffer) buffer).flip();
		return getPackage(buffer);
	}

	/**
	 * After the flip, remaining equals the bytes written. The frame is 0x02, that length, the
	 * content, and a checksum equal to the byte sum mod 256, which nextPkg verifies. For example,
	 * content 10 20 30 gives 02 00 03 10 20 30 65.
	 */
	private byte[] getPackage(ByteBuffer content) {
		ByteBuffer pkg = ByteBuffer.allocate(content.remaining() + 4);
		pkg.put((byte) 2);
		pkg.putShort((short) content.remaining());
		// Copies from index 0 of the backing array, which holds because every content buffer comes
		// from ByteBuffer.allocate.
		pkg.put(content.array(), 0, content.remaining());
		pkg.put((byte) 0);

		((Buffer) pkg).flip();

		// The array is exactly content plus four bytes, so the last slot is the checksum byte.
		byte[] buff = pkg.array();
		int sum = 0;
		for (int i = 0; i < buff.length - 1; i++) {
			sum += (buff[i] & 0xFF);
		}
		buff[buff.length - 1] = (byte) (sum % 256);

		return buff;
	}

	/**
	 * The size argument goes in the second byte. Fields are written big-endian, ByteBuffer's
	 * default order.
	 */
	private ByteBuffer createHeader(byte size, int capacity) {
		ByteBuffer buffer = ByteBuffer.allocate(capacity);
		byte[] b = new byte[2];

		b[0] = (byte) 0x02;
		b[1] = size;

		buffer.put(b);
		buffer.putShort(destination_system);
		buffer.putShort(destination_device);
		buffer.putShort(destination_port);
		buffer.putShort(source_system);
		buffer.putShort(source_device);
		buffer.putShort(source_port);
		buffer.put((byte) 0xF);
		buffer.putShort(++counter);

		return buffer;
	}

	public short getCounter() {
		return counter;
	}

	public void setCounter(short counter) {
		this.counter = counter;
	}

	public short getDestination_system() {
		return destination_system;
	}

	public void setDestination_system(short destination_system) {
		this.destination_system = destination_system;
	}

	public short getDestination_device() {
		return destination_device;
	}

	public void setDestination_device(short destination_device) {
		this.destination_device = destination_device;
	}

	public short getDestination_port() {
		return destination_port;
	}

	public void setDestination_port(short destination_port) {
		this.destination_port = destination_port;
	}

	public short getSource_system() {
		return source_system;
	}

	public void setSource_system(short source_system) {
		this.source_system = source_system;
	}

	public short getSource_device() {
		return source_device;
	}

	public void setSource_device(short source_device) {
		this.source_device = source_device;
	}

	public short getSource_port() {
		return source_port;
	}

	public void setSource_port(short source_port) {
		this.source_port = source_port;
	}

	public byte getDeviceId() {
		return DeviceId;
	}

	public void setDeviceId(byte DeviceId) {
		this.DeviceId = DeviceId;
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public byte[] getIpAddr() {
		return ipAddr;
	}

	public void setIpAddr(byte[] ipAddr) {
		this.ipAddr = ipAddr;
	}
	
	/**
	 * Writes the same field as setSource_device.
	 */
	public void setDeviceID(short DeviceID) {
		this.source_device = DeviceID;
	}
}
