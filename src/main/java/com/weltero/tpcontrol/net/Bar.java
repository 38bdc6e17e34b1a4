package com.weltero.tpcontrol.net;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.net.tptransfer.socket.TCPSocketServer;

import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.Vector;

public class Bar {

	static {
		// The native library must be loaded before cbar or cbar2 is called. It is not part of the
		// tree: without it cbar and cbar2 refuse.
		try {
			System.loadLibrary("Bar");
		} catch (UnsatisfiedLinkError e) {
			Log.w("Bar", e);
		}
	}

	private static final int MAX_BAR_SIZE = 40;

	private static final int COLOR_MAX = 1000;
	private static final int COLOR_MIN = 0;
	private static final int COLOR_MIX = -1000;
	private static final int COLOR_MIX3 = -1511;

	private static int days = COLOR_MAX + 1;
	private static String name = "";
	private static String date = "";

	private static void setDefault() {
		name = "";
		date = "";
		days = COLOR_MIX;
		force = false;
	}

	private static boolean force = false;
	/**
	 * The flag is returned once and then cleared, so only the first caller after setPacket sees
	 * true.
	 */
	public static boolean getForce() {
		boolean rslt = force;
		if (force) {
			force = false;
		}
		return rslt;		
	}
	
	public static void setPacket(int param) {
		force = TCPSocketServer.forceParam(param); 
		setScname("".getBytes());
		set("".getBytes());
		setET(null);
		if (param > 0) {
			// Example: param 5 gives days = -1005, and param 513 is counted as 512, giving -1512.
			days = COLOR_MIX - (param == 513 ? 512 : param);
			setSccolor(days);
		}
		Intent intent = new Intent();
		intent.setAction("com.weltero.tpcontrol.ALLERT_LICENSE");
		Application.getContext().sendBroadcast(intent);
	}
	
	public static void setScinfo(String key) {
		try {
			SharedPreferences settings = Application.getContext()
					.getSharedPreferences("scinfo", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = settings.edit();
			edit.putString("scinfo", key);
			edit.commit();
		} catch (Exception e) {
			Log.e("Bar", e.getMessage());
		}
	}
	
	public static void set(byte[] data) {
		try {
			// The data is stored first and sccolor is reset to 0, then bar(false) recomputes days.
			// scdate is set or cleared from the resulting state.
			setScinfo(new String(data));
			setSccolor(0);
			bar(false);
			switch(getState()) {
				case 6231512:
					setScdate(true);
					break;
				case 6231580:
					setScdate(false);
					break;				
			}
			Intent iradio = new Intent();
			iradio.setAction("com.weltero.tpcontrol.ALLERT_LICENSE");
			Application.getContext()
					.sendBroadcast(iradio);
		} catch (Exception e) {
			Log.e("Bar", e.getMessage());
		}
	}

	public static String get() {
		String res = null;
		try {
			SharedPreferences settings = Application.getContext()
					.getSharedPreferences("scinfo", Context.MODE_PRIVATE);
			res = settings.getString("scinfo", "");
			// An empty stored string becomes null, so bar(boolean) skips parsing.
			if(res.equalsIgnoreCase("")) {
				res = null;
			}
				
		} catch (Exception e) {
			Log.e("Bar", e.getMessage());
		}
		return res;
	}

	public static void setScname(byte[] data) {
		try {
			SharedPreferences settings = Application.getContext()
					.getSharedPreferences("scinfo", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = settings.edit();
			edit.putString("scname", new String(data));
			edit.commit();
		} catch (Exception e) {
			Log.e("Bar", e.getMessage());
		}
	}

	public static String getScname() {
		String res = null;
		try {
			SharedPreferences settings = Application.getContext()
					.getSharedPreferences("scinfo", Context.MODE_PRIVATE);
			res = settings.getString("scname", "");
		} catch (Exception e) {
			Log.e("Bar", e.getMessage());
		}
		return res;
	}

	public static Long getScdate() {
		Long res = 0L;
		try {
			SharedPreferences settings = Application.getContext()
					.getSharedPreferences("scinfo", Context.MODE_PRIVATE);
			res = settings.getLong("scdate", 0L);
		} catch (Exception e) {
			res = 0L;
			Log.e("Bar", e.getMessage());
		}
		return res;
	}

	public static void setScdate(boolean set) {
		try {
			SharedPreferences settings = Application.getContext()
					.getSharedPreferences("scinfo", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = settings.edit();
			if (set) {
				GregorianCalendar d = new GregorianCalendar();
				edit.putLong("scdate", d.getTimeInMillis());
			} else {
				edit.putLong("scdate", 0L);
			}
			edit.commit();
		} catch (Exception e) {
			Log.e("Bar", e.getMessage());
		}
	}

	public static int getSccolor() {
		int res;
		try {
			SharedPreferences settings = Application.getContext()
					.getSharedPreferences("scinfo", Context.MODE_PRIVATE);
			res = (int) settings.getLong("sccolor", (long)(COLOR_MAX + 1));
		} catch (Exception e) {
			res = COLOR_MAX + 1;
			Log.e("Bar", e.getMessage());
		}
		return res;
	}

	public static void setSccolor(int cl) {
		try {
			SharedPreferences settings = Application.getContext()
					.getSharedPreferences("scinfo", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = settings.edit();
			edit.putLong("sccolor", (long)cl);
			edit.commit();
		} catch (Exception e) {
			Log.e("Bar", e.getMessage());
		}
	}

	public static void setET(byte[] data) {
		try {
			String str = "";
			if (data != null) {
				str = new String(data);
			}
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(Application.getContext());
			SharedPreferences.Editor edit = sp.edit();
			// The input must split into exactly two ';'-separated parts. Anything else, including
			// null data, clears both email and token.
			String ET[] = str.split(";");
			if (ET.length == 2) {
				edit.putString(
						Application.getContext().getResources()
								.getString(R.string.key_email), ET[0]);
				edit.putString(
						Application.getContext().getResources()
								.getString(R.string.key_token), ET[1]);
			} else {
				edit.putString(
						Application.getContext().getResources()
								.getString(R.string.key_email), "");
				edit.putString(
						Application.getContext().getResources()
								.getString(R.string.key_token), "");
			}
			edit.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static int diag(byte[] product) {
		int fs = product.length;
		int clen = product.length;
		if (clen > 0 && clen % 16 == 0) {
			// The string is built before product is overwritten, so every hex pair is parsed from
			// the original text.
			String str = new String(product);
			// Example: 32 hex characters become 16 bytes, and the last 16 bytes are zeroed before
			// cbar2. Lengths that are not a positive multiple of 16 are returned unchanged.
			for (int i = 0; i < clen / 2; i++) {
				product[i] = (byte)Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
			}
			for (int i = clen / 2; i < clen; i++) {
				product[i] = 0;
			}
			
			try {
				fs = cbar2(product);
			} catch (UnsatisfiedLinkError e) {
				fs = 0;
			}
		}
		return fs;
	}
		

	public static void barStart() throws Exception {
		try {
			days = getSccolor();
			// Only days at or above COLOR_MIN, or equal to COLOR_MIX3, are re-checked at start.
			if (days >= COLOR_MIN || days == COLOR_MIX3) {
				Long scdate = getScdate();
				if (scdate > 0) {
					GregorianCalendar gc = new GregorianCalendar();
					Long d = gc.getTimeInMillis();
					// A past scdate is moved to now. A future scdate clears scinfo and then forces
					// days to COLOR_MIX.
					if (scdate < d) {
						scdate = 0L;
						setScdate(true);
					} else {
						setScinfo("");
					}
				}
				bar(true);
				if (scdate > 0) {
					days = COLOR_MIX;
					setSccolor(days);
				}
			}
			Intent iradio = new Intent();
			iradio.setAction("com.weltero.tpcontrol.ALLERT_LICENSE");
			Application.getContext().sendBroadcast(iradio);
		} catch (Exception e) {
			throw e;
		}
	}

	public static void bar(boolean scInit) throws Exception {
		try {
			String str = get();
			if (str != null) {
				byte[] product = str.getBytes();
				bar(product);
				if (scInit) {
					setSccolor(days);
				}
			}
		} catch (Exception ex) {
			if (scInit) {
				setSccolor(days);
				Intent iradio = new Intent();
				iradio.setAction("com.weltero.tpcontrol.ALLERT_LICENSE");
				Application.getContext()
						.sendBroadcast(iradio);
			}
			throw ex;
		}
	}

	public static void bar(byte[] product) throws Exception {
		int clen = cbar(product);
		try {
			// A parse failure resets the fields to defaults instead of propagating; exceptions
			// from cbar still propagate.
			sort(product, clen);
		} catch (Exception e) {
			setDefault();
		} finally {
			if (getState() == 6231513 || getState() == 6231572) {
				Intent iradio = new Intent();
				iradio.setAction("com.weltero.tpcontrol.ALLERT_LICENSE");
				Application.getContext()
						.sendBroadcast(iradio);
			}
		}
	}

	private static native int cbar(byte[] product);
	
	private static native int cbar2(byte[] product);

	/**
	 * Encoded licence profile, device profile and log text: the cipher and its key are not part
	 * of this code, so nothing is decoded. The empty result is refused by the callers (no profile
	 * pairs, no licence).
	 */
	public static String decodeDes(String encoded) {
		Log.w("Bar", "decodeDes: encoded profile not decoded");
		return "";
	}

	/**
	 * Counterpart of decodeDes: without the cipher nothing is encoded, and the plain text is not
	 * sent in its place. Callers get an empty text.
	 */
	public static String encodeDes(String plain) {
		return "";
	}

	/**
	 * In-place decoder of the cloud "private" settings; the cipher is not part of this code, so
	 * the buffer is left as it is and the decoded length is 0 (no private settings).
	 */
	public static int cppp(byte[] data) {
		Log.w("Bar", "cppp: private settings not decoded");
		return 0;
	}

	// ICSP session encryption (master commands 0x0701 key exchange, 0x0703 encryption mode,
	// protocol 0x04 packets): an ARC4 stream cipher. The session key is the 16-byte exchange
	// array followed by the ICSP user and password of the profile. Both directions share one
	// cipher, so every packet is crypted from a fresh state keyed with the session key and the
	// packet's 4 time bytes (header bytes 9..12); the body starts at byte 13.

	private static final int ARC_HEADER_SIZE = 13;
	private static final int ARC_TIME_OFFSET = 9;
	private static final int ARC_TIME_SIZE = 4;

	/** Key of the last exchange (16 zero bytes before any), used once encryption is switched on. */
	private static byte[] arcPendingKey = new byte[16];
	/** Session key in use: session key material followed by the time bytes of the packet. */
	private static byte[] arcKey = new byte[16 + ARC_TIME_SIZE];
	/** Cipher state of the current packet: the 256 S-box entries, then the indexes i and j. */
	private static final int[] arcState = new int[258];

	/**
	 * Key exchange: key holds the 16-byte exchange array of the master. It is replaced in place
	 * by the answer, the array crypted with a cipher keyed by user and password, and array, user
	 * and password become the session key for the next arcInitKey. Throws if user and password
	 * are both empty.
	 */
	public static synchronized void arcSetKey(byte[] key, byte[] user, byte[] password) {
		byte[] credentials = new byte[user.length + password.length];
		System.arraycopy(user, 0, credentials, 0, user.length);
		System.arraycopy(password, 0, credentials, user.length, password.length);
		if (credentials.length == 0) {
			throw new IllegalArgumentException("No ICSP credentials");
		}

		byte[] sessionKey = new byte[key.length + credentials.length];
		System.arraycopy(key, 0, sessionKey, 0, key.length);
		System.arraycopy(credentials, 0, sessionKey, key.length, credentials.length);
		arcPendingKey = sessionKey;

		// A state of its own, so the packet cipher stays as it is.
		int[] state = new int[258];
		arcSchedule(state, credentials);
		arcStream(state, key, 0, key.length);
	}

	/**
	 * Encryption switched on: the key of the last exchange becomes the session key.
	 */
	public static synchronized void arcInitKey() {
		arcKey = new byte[arcPendingKey.length + ARC_TIME_SIZE];
		System.arraycopy(arcPendingKey, 0, arcKey, 0, arcPendingKey.length);
	}

	/**
	 * Keys the cipher for one packet with the session key and the packet's time bytes.
	 */
	public static synchronized void arcDisturbKey(byte[] packet) {
		System.arraycopy(packet, ARC_TIME_OFFSET, arcKey, arcKey.length - ARC_TIME_SIZE, ARC_TIME_SIZE);
		arcSchedule(arcState, arcKey);
	}

	/**
	 * Crypts (encrypts or decrypts) len body bytes of the packet in place, from byte 13 on.
	 */
	public static synchronized void arcCrypt(byte[] packet, int len) {
		arcStream(arcState, packet, ARC_HEADER_SIZE, len);
	}

	private static void arcSchedule(int[] state, byte[] key) {
		for (int i = 0; i < 256; i++) {
			state[i] = i;
		}
		for (int i = 0, j = 0; i < 256; i++) {
			j = (j + state[i] + (key[i % key.length] & 0xFF)) & 0xFF;
			int t = state[i];
			state[i] = state[j];
			state[j] = t;
		}
		state[256] = 0;
		state[257] = 0;
	}

	private static void arcStream(int[] state, byte[] data, int offset, int len) {
		int i = state[256];
		int j = state[257];
		for (int n = offset; n < offset + len; n++) {
			i = (i + 1) & 0xFF;
			j = (j + state[i]) & 0xFF;
			int t = state[i];
			state[i] = state[j];
			state[j] = t;
			data[n] ^= (byte) state[(state[i] + state[j]) & 0xFF];
		}
		state[256] = i;
		state[257] = j;
	}

	private static void sort(byte[] product, int clen) throws Exception {
		String proc = new String(product, 0, clen);

		int len = clen;
		// With a trailing 'c', the last 10 characters are a ddMMyy date, a 3-digit day count and
		// the 'c'.
		if (product[len - 1] == 'c') {
			date = proc.substring(clen - 10, clen - 4);
			try {
				checkDate(new Integer(proc.substring(clen - 4, clen - 1)));
			} catch (Exception e) {
				throw e;
			}
			len -= 10;
		} else {
			days = COLOR_MAX;
		}

		// The first character with value 1 separates the name from the entries.
		int i1 = proc.indexOf(01);
		if (i1 != -1) {
			name = proc.substring(i1 + 1, len);
			len = i1;
		}

		// The last digit before the name is the spacing top. Zero is rejected because it would
		// take every character.
		int top = new Integer(proc.substring(len - 1, len));
		if (top == 0) {
			throw new Exception();
		}		
		
		byte[] elts1 = new byte[len];
		byte[] elts2 = new byte[len];
		int cnt1, cnt2;
		cnt1 = cnt2 = 0;
		byte[] proc1 = proc.getBytes();
		cnt2 = top;
		// Characters at top, 2*top+1, 3*top+2 and so on go to elts1, up to 40; all others go to
		// elts2. Exactly 40 must be found.
		for (int i = 0; i < len; i++) {
			if (cnt2 == i && cnt1 < MAX_BAR_SIZE) {
				elts1[cnt1] = proc1[i];
				cnt1++;
				cnt2 += top + 1;
			} else {
				elts2[i - cnt1] = proc1[i];
			}
		}


		if (cnt1 != MAX_BAR_SIZE) {
			throw new Exception();
		}
		
		Vector<Vector<String>> elts = new Vector<Vector<String>>(MAX_BAR_SIZE);
		int cnt3 = 0;
		try {
			for (int j, i = 0; i < cnt1; i++) {
				// Each elts1 digit is the length of one entry in elts2. The character after that
				// entry becomes its second element.
				j = new Integer(new String(elts1, i, 1));
				Vector<String> elt = new Vector<String>(2);
				elt.addElement(new String(elts2, cnt3, j)); // UDID
				cnt3 += j + 1;
				elt.addElement(new String(elts2, cnt3 - 1, 1)); // рабочий байт
				elts.addElement(elt);
			}
			Collections.sort(elts, new BarComparator());
		} catch (Exception e) {
			throw e;
		}
		
		byte[] stc = Application.getUdid().getBytes();
		int stcln = stc.length;
		boolean tok = true;
		int l = 0;
		// The bytes from getUdid must match, in order, the second elements of the first sorted
		// entries. If fewer than 40 are used, the next entry must hold '_'. Any mismatch throws.
		if (stcln <= MAX_BAR_SIZE) {
			for (l = 0; tok && l < stcln; l++) {
				Vector<String> s1 = elts.elementAt(l);
				if (stc[l] != s1.elementAt(1).getBytes()[0]) {
					tok = false;
				}
			}
		} else {
			tok = false;
		}
		if (tok && l < MAX_BAR_SIZE && elts.elementAt(l).elementAt(1).getBytes()[0] != '_') {
			tok = false;
		}
		if (!tok) {
			throw new Exception();
		}
	}

	private static void checkDate(int dayst) throws Exception {
		try {
			GregorianCalendar gc = new GregorianCalendar(
					new Integer(date.substring(4, 6)) + 2000, new Integer(
							date.substring(2, 4)) - 1, new Integer(
							date.substring(0, 2)));
			GregorianCalendar gcc = new GregorianCalendar();
			long dt = ((gc.getTimeInMillis() - gcc.getTimeInMillis()) / 1000);
			// Whole days are truncated toward zero. A negative total maps to COLOR_MIX3.
			int dn = (int)dt / (60 * 60 * 24);
			days = dn + dayst;
			if (days < 0) {
				days = COLOR_MIX3;
			}

		} catch (Exception e) {
			Log.e("checkDate", "" + e);
			throw e;
		}
	}

	public static int getDays() {
		return days;
	}

	public static int getDayOff() {
		int res = 0;
		// Only values strictly between COLOR_MIN and COLOR_MAX are returned; everything else gives
		// 0.
		if (days > COLOR_MIN && days < COLOR_MAX) {
			res = days;
		}
		return res;
	}

	public static String getName() {
		return name;
	}

	public static int getState() {
		int state;
		// Values above COLOR_MAX and all negative values map to the same state.
		if (days > COLOR_MAX) {
			state = 6231572;
		} else if (days == COLOR_MAX) {
			state = 6231580;
		} else if (days > COLOR_MIN) {
			state = 6231512;
		} else if (days == COLOR_MIN) {
			state = 6231513;
		} else {
			state = 6231572;
		}
		return state;
	}

	/**
	 * Records the outcome of a licence check made by the caller: false (the check failed) drops
	 * the licence data held here, so the state reads invalid; true leaves it as it is.
	 */
	public static void paletteDefined(boolean defined) {
		if (!defined) {
			setDefault();
		}
	}

	/**
	 * Size of the RTP header in front of the G.711 mu-law payload of an intercom packet.
	 */
	private static final int RTP_HEADER_SIZE = 12;
	private static final int ULAW_BIAS = 0x84;
	private static final int ULAW_CLIP = 32635;

	/**
	 * G.711 mu-law: the 16-bit PCM samples in pcm, multiplied by level (1 = as recorded), become
	 * the payload bytes of the RTP packet in packet (after its 12-byte header, as many samples as
	 * the payload holds). The header is left as it is.
	 */
	public static void pcm2mulaw(short[] pcm, byte[] packet, float level) {
		int count = Math.min(pcm.length, packet.length - RTP_HEADER_SIZE);
		for (int i = 0; i < count; i++) {
			int sample = Math.round(pcm[i] * level);
			if (sample > Short.MAX_VALUE) {
				sample = Short.MAX_VALUE;
			} else if (sample < Short.MIN_VALUE) {
				sample = Short.MIN_VALUE;
			}
			packet[RTP_HEADER_SIZE + i] = linearToMulaw(sample);
		}
	}

	/**
	 * G.711 mu-law: the payload of the RTP packet in packet (after its 12-byte header) becomes
	 * 16-bit PCM samples in pcm, as many as both hold.
	 */
	public static void mulaw2pcm(byte[] packet, short[] pcm) {
		int count = Math.min(pcm.length, packet.length - RTP_HEADER_SIZE);
		for (int i = 0; i < count; i++) {
			pcm[i] = mulawToLinear(packet[RTP_HEADER_SIZE + i]);
		}
	}

	private static byte linearToMulaw(int sample) {
		int sign = (sample >> 8) & 0x80;
		if (sign != 0) {
			sample = -sample;
		}
		if (sample > ULAW_CLIP) {
			sample = ULAW_CLIP;
		}
		sample += ULAW_BIAS;
		// The segment is the position of the highest set bit from bit 7 up to bit 14.
		int exponent = 7;
		for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1) {
			exponent--;
		}
		int mantissa = (sample >> (exponent + 3)) & 0x0F;
		return (byte) ~(sign | (exponent << 4) | mantissa);
	}

	private static short mulawToLinear(byte mulaw) {
		int value = ~mulaw & 0xFF;
		int exponent = (value >> 4) & 0x07;
		int mantissa = value & 0x0F;
		int sample = (((mantissa << 3) + ULAW_BIAS) << exponent) - ULAW_BIAS;
		return (short) ((value & 0x80) != 0 ? -sample : sample);
	}

	static class BarComparator implements Comparator<Vector<String>> {
		@Override
		public int compare(Vector<String> c1, Vector<String> c2) {
			// A null entry compares equal to anything.
			if (c1 != null && c2 != null) {
				String s1 = c1.elementAt(0);
				String s2 = c2.elementAt(0);
				return s1.compareToIgnoreCase(s2);
			} else {
				return 0;
			}
		}
	}

}
