/*
 * Wraps a caller-supplied byte buffer as a packet with the 12-byte RTP fixed header. It reads and
 * writes header fields in place using bit masks and big-endian byte runs. The constructor forces a
 * length of at least 12 and stamps default header values through init. Payload methods copy bytes
 * after the header and adjust packet_len. Header getters and setters do nothing unless packet_len
 * is at least 12.
 */
package com.weltero.tpcontrol.intercom;

public class IPacket {
	byte [] packet;
	int packet_len;
	
	public byte[] getPacket() {
		return packet;
	}
	
	public int getLength() {
		return packet_len;
	}
	
	public int getHeaderLength() {
		return 12;
	}
	
	// -------------- HEADER SETTERS/GETTERS ------------------------
	
	public int getPayloadLength() {
		return (packet_len >= 12?packet_len - getHeaderLength():0);
	}
	
	public void setPayloadLength(int len) {
		packet_len = getHeaderLength() + len;
	}
	
	public int getVersion() {
		// Reads bits 7 to 6 of byte 0. For example, 0x80 gives version 2.
		return (packet_len >= 12?((int)packet[0] >> 6) & 0x03:0);
	}
	
	public void setVersion(int v) {
		if (packet_len >= 12)
			packet[0] = (byte) ((packet[0] & 0x3f) | ((v & 0x03) << 6));
	}
	
	public boolean hasPadding() {
		return packet_len >= 12? getBit(packet[0], 5):false;
	}
	
	public void setPadding(boolean p) {
		if (packet_len >= 12)
		packet[0] = setBit(p, packet[0], 5);
	}
	
	public boolean hasExtension() {
		return packet_len >= 12? getBit(packet[0], 4):false;
	}
	
	public void setExtension(boolean x) {
		if (packet_len >= 12)
		packet[0] = setBit(x, packet[0], 4);
	}
	
	public int getCscrCount() {
		return packet_len >= 12? packet[0] & 0x0f:0;
	}
	
	public boolean hasMarker() {
		return packet_len >= 12? getBit(packet[1], 7):false;
	}
	
	public void setMarker(boolean m) {
		if (packet_len >= 12)
		packet[1] = setBit(m, packet[1], 7);
	}
	
	public int getPayloadType() {
		return packet_len >= 12? packet[1] & 0x7f:-1;
	}
	
	public void setPayloadType(int pt) {
		if (packet_len >= 12)
		packet[1] = (byte) ((packet[1] & 0x80) | (pt & 0x7f));
	}
	
	public int getSequenceNumber() {
		// Only bytes 2 and 3 are used, so the random int from init keeps just its low 16 bits.
		return packet_len >= 12? getInt(packet, 2, 4):0;
	}
	
	public void setSequenceNumber(int sn) {
		if (packet_len >= 12)
		setInt(sn, packet, 2, 4);
	}
	
	public long getTimestamp() {
		// Bytes 4 to 7 hold 32 bits, so currentTimeMillis from init is cut to its low 32 bits.
		return packet_len >= 12? getLong(packet, 4, 8):0;
	}
	
	public void setTimestamp(long timestamp) {
		if (packet_len >= 12)
		setLong(timestamp, packet, 4, 8);
	}
	
	public long getSscr() {
		return packet_len >= 12? getLong(packet, 8, 12):0;
	}
	
	public void setSscr(long ssrc) {
		if (packet_len >= 12)
		setLong(ssrc, packet, 8, 12);
	}
	
	public long [] getCscrList() {
		int cc = getCscrCount();
		long [] l = new long[cc];
		for (int i = 0; i < cc; i++) {
			l[i] = getLong(packet, i*4+12, i*4+12+4);
		}
		return l;
	}
	
	public void setCscrList(long [] cscr) {
		if (packet_len >= 12) {
			int cc = cscr.length;
			if (cc > 15)
				cc = 15;
			// The shifts clear the low four count bits before the new count is added. For example,
			// 0x85 with 3 entries becomes 0x80 and then 0x83.
			packet[0] = (byte) ((packet[0] >> 4) << 4);
			packet[0] += cc;
			for (int i = 0; i < cc; i++) {
				setLong(cscr[i], packet, i*4+12, i*4+12+4);
			}
		}
	}
	
	/**
	 * The buffer must hold 12 + len bytes, or the copy throws ArrayIndexOutOfBoundsException.
	 */
	public void setPayload(byte []payload, int len) {
		if (packet_len >= 12) {
			int header_len = getHeaderLength();
			for (int i = 0; i < len; i++) {
				packet[header_len + i] = payload[i];
			}
			packet_len = header_len + len;
		}
	}
	
	public byte[] getPayload() {
		int header_len = getHeaderLength();
		int len = packet_len - header_len;
		byte [] payload = new byte[len];
		for (int i = 0; i < len; i++) {
			payload[i] = packet[header_len + i];
		}
		return payload;
	}
	
	// ----------------- CONSTRUCTORS ----------------------
	
	public IPacket(byte[] buffer, int packet_length) {
		// The buffer is kept, not copied, so the caller's array and this packet share the same
		// bytes.
		packet = buffer;
		packet_len = packet_length;
		if (packet_len < 12)
			packet_len = 12;
		// Stamps version 2, payload type 0, a random sequence number, and the current time as both
		// timestamp and SSRC.
		init(0);
	}

	public void init(int ptype) {
		init(ptype, System.currentTimeMillis());
	}	
	
	public void init(int ptype, long sscr) {
		init(ptype, (int) (Math.random()* Integer.MAX_VALUE), System.currentTimeMillis(), sscr);
	}	
	
	public void init(int ptype, int seqn, long timestamp, long sscr) {
		setVersion(2);
		setPayloadType(ptype);
		setSequenceNumber(seqn);
		setTimestamp(timestamp);
		setSscr(sscr);
	}
	
	
	// --------------- SERVICE METHODS ------------------
	
	private static long getLong(byte [] data, int begin, int end) {
		long n = 0L;
		for (int i = begin; i < end; i++)
			n = (n << 8) + (int) (data[i]&0xFFL);
		return n;
	}
	
	private static void setLong(long n, byte [] data, int begin, int end) {
		for (int i = end - 1; i >= begin; i--) {
			// Writes from the last byte backwards, so 258 stored into two bytes gives 0x01 and
			// then 0x02.
			data[i] = (byte) (n % 256);
			n >>= 8;
		}
	}
	
	private static int getInt(byte [] data, int begin, int end) {
		return (int) getLong(data, begin, end);
	}
	
	private static void setInt(int n, byte [] data, int begin, int end) {
		setLong(n, data, begin, end);
	}
	
	private static boolean getBit(byte b , int bit) {
		return ((((b >> bit) & 1) == 1)?true:false);
	}
	
	private static byte setBit(boolean value, byte b, int bit) {
		if (value == true)	{ 
			b =	(byte)((1 << bit) | b);
		} else {
			// OR sets the bit first, so the XOR always clears it, whatever its old value.
			b = (byte)((((1 << bit) | b)) ^ (1 << bit));
		}	
		return b;
	}
}
