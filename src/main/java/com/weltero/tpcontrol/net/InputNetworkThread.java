/*
 * Reads framed packets from the input stream on its own thread, checks each packet's checksum and
 * dispatches it by the two-byte command word at data offsets 17 and 18. Before the loop starts, it
 * sends a device-info packet through the shared MessageSender. Replies are built with the shared
 * PackageFactory, whose addressing fields this thread rewrites when a packet with command word 00
 * 01 arrives. Channel, level and command packets become Event objects passed to EventDispatcher.
 * The loop ends on the first exception or once enable is false, and the input stream is closed
 * either way.
 */
package com.weltero.tpcontrol.net;

import android.util.Log;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.command.Command;
import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.event.EventDispatcher;
import com.weltero.tpcontrol.event.EventFactory;
import com.weltero.tpcontrol.xml.map.MapElement;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

public class InputNetworkThread extends Thread {
	private static final String TAG = InputNetworkThread.class.getSimpleName();
	/**
	 * Volatile so a call to setEnable from another thread is seen here, but it is only checked
	 * between packets.
	 */
	private volatile boolean enable = true;
	private MessageSender messageSender;
	private PackageFactory packageFactory;

	private InputStream in;

	InputNetworkThread(PackageFactory packageFactory, InputStream in,
			MessageSender sender) {
		super("InputNetworkThread");
		this.packageFactory = packageFactory;
		this.in = in;
		this.messageSender = sender;

	}

	@Override
	public void run() {
		try {

			// 1. id request
			byte[] msg = packageFactory.createDeviceInfo("");
			// Queued through the sender before any packet is read, with an empty version string.
			messageSender.sendMessage(msg);
			// 2. handle incoming packages until disabled or an error occurs
			while (enable) {
				// Any exception while handling one packet ends the whole loop. This includes the
				// IOException that read throws at end of stream.
				try {
					nextPkg();
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// Runs on every exit path, so the stream is closed even when the device-info send
				// fails.
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Frame layout: one start byte, a two-byte big-endian length, that many data bytes, then one
	 * checksum byte.
	 */
	private void nextPkg() throws Exception {

		// An int cannot overflow here: at most three bytes plus 65535 data bytes, each at most
		// 255.
		int sum = 0x00;

		// first 1 byte
		sum += (in.read() & 0xFF);

		// second 2 bytes
		byte[] sizeBytes = new byte[2];
		read(in, sizeBytes, 0, sizeBytes.length);
		for (int i = 0; i < sizeBytes.length; i++) {
			sum += (sizeBytes[i] & 0xFF);
		}

		ByteBuffer buff = ByteBuffer.wrap(sizeBytes);
		// Masked to read the length as unsigned, giving 0 to 65535 instead of a negative length.
		int size = buff.getShort() & 0xFFFF;

		byte[] data = new byte[size];
		read(in, data, 0, data.length);
		for (int i = 0; i < data.length; i++) {
			sum += (data[i] & 0xFF);
		}

		// last 1 byte
		byte[] sumArray = new byte[1];
		read(in, sumArray, 0, sumArray.length);

		// The checksum is the byte sum of everything before it, mod 256. For example, 02 00 03 10
		// 20 30 sums to 101, so the checksum byte must be 0x65. A mismatch only logs, and the
		// packet is dropped.
		if ((sum % 256) != (sumArray[0] & 0xFF)) {
			System.err.println("Pkg sum: " + getHexString(sumArray, 0, sumArray.length));
			System.err.println("sum isn't valide");
		} else if (data.length < 19) {
			// packages without a message command are ignored
		} else if ((data[17] == 0x00 && (data[18] & 0xFF) == 0x97)
				|| (data[17] == 0x05 && data[18] == 0x02)) {
			// these packages are ignored
		} else if (data[17] == 0x00 && data[18] == 0x0C) {
			handleCommand(data);
		} else if (data[17] == 0x05 && data[18] == 0x01) {
			byte[] msg = packageFactory.createPingResponse();
			messageSender.sendMessage(msg);
		} else if (data[17] == 0x00 && data[18] == 0x01) {
			// Must run before the packets below are built, so that their headers already carry the
			// updated addressing.
			acknowledge(data);
			byte[] pkg = packageFactory.createPortCount();
			messageSender.sendMessage(pkg);
			// Orders by port number, with a null port counted as 0. Subtracting two short values
			// always fits in an int.
			Comparator<MapElement> portComparator = new Comparator<MapElement>() {
				@Override
				public int compare(MapElement object1, MapElement object2) {
					int thisResult = 0, anotherResult = 0;
					if(object1.getPort() != null) {
						thisResult = object1.getPort().shortValue();
					}
					if(object2.getPort() != null) {
						anotherResult = object2.getPort().shortValue();
					}
					
					return thisResult - anotherResult;
				}
			};
			
			// The TreeSet treats elements with equal ports as duplicates, so only the first
			// element per port is kept: one level count per port, then a level size for each of
			// the port's levels.
			Set<MapElement> meSet = new TreeSet<MapElement>(portComparator);
			meSet.addAll(AppContext.getInstance().getTp4Data().getMap()
					.getLevelMap().values());
			for (MapElement me : meSet) {
				// Null ports sort as 0, so this one check skips both cases.
				if(me.getPort() == null || me.getPort().shortValue() == 0) continue;
				// Every port gets the same project-wide level count.
				pkg = packageFactory.createLevelCount(me.getPort(),
						AppContext.getInstance().getTp4Data().getProject()
								.getLevelCount());
				messageSender.sendMessage(pkg);
				// Scans the full level map rather than the deduplicated set, so each element on
				// this port that has a code gets its own level-size packet.
				for (MapElement _me : AppContext.getInstance().getTp4Data().getMap()
						.getLevelMap().values()) {
					if(me.getPort().equals(_me.getPort())) {
						if(_me.getCode() != null) {
							pkg = packageFactory.createLevelSize(_me.getPort(), _me.getCode());
							messageSender.sendMessage(pkg);
						}
					}
				}
			}
			// The same port deduplication, applied to the address map, yields one command-size
			// packet per non-zero port.
			meSet = new TreeSet<MapElement>(portComparator);
			meSet.addAll(AppContext.getInstance().getTp4Data().getMap()
					.getAddressMap().values());
			
			for (MapElement me : meSet) {
				if(me.getPort() == null || me.getPort().shortValue() == 0) continue;
				pkg = packageFactory.createCommandSize(me.getPort());
				messageSender.sendMessage(pkg);
			}
			return;
		} else if (data[17] == 0x00 && data[18] == 0x06) {
			channelOn(data);
		} else if (data[17] == 0x00 && data[18] == 0x07) {
			channelOff(data);
		} else if (data[17] == 0x00 && ((data[18] & 0xFF) == 0x0A)) {
			levelValue(data);
		} else if (data[17] == 0x02 && data[18] == 0x0D) {
			byte[] pkg = packageFactory.createEthernetIPAddress();
			messageSender.sendMessage(pkg);
		}
	}

	/**
	 * The ByteBuffer starts at offset 19 and uses absolute data offsets. It skips 19–20, reads the
	 * port at 21–22, skips 23–24, reads the level at 25–26, and takes the type byte at 27.
	 */
	private void levelValue(byte[] buff) {
		int pos = 19;
		ByteBuffer buffer = ByteBuffer.wrap(buff, pos, buff.length - pos);
		buffer.getShort();
		short port = buffer.getShort();
		buffer.getShort();
		short level = buffer.getShort();
		int valueType = (buffer.get() & 0xFF);
		int value = 0;
		// The value width follows from the type byte: one byte, two unsigned bytes, a four-byte
		// int, a float or a double. Any other type leaves the value at 0.
		if (valueType == 0x10 || valueType == 0x11) {
			value = (buffer.get() & 0xFF);
		} else if (valueType == 0x20 || valueType == 0x21) {
			value = (buffer.getShort() & 0xFFFF);
		} else if (valueType == 0x40 || valueType == 0x41) {
			value = buffer.getInt();
		} else if (valueType == 0x4F) {
			// Floats and doubles are truncated toward zero, so 42.9 becomes 42 and -1.5 becomes
			// -1.
			value = Float.valueOf(buffer.getFloat()).intValue();
		} else if (valueType == 0x8F) {
			value = Double.valueOf(buffer.getDouble()).intValue();
		}

		Event e = new Event();
		e.setCommand(Command.LEVEL_VALUE);
		e.setLevelPort(port);
		e.setLevelCodeRange(Collections.singletonList(level)
				.iterator());
		e.getParams().put("level", value);

		EventDispatcher.getInstance().dispatchEvent(e);
	}

	/**
	 * Uses the same offsets as levelValue. The on event carries state 2 and the off event carries
	 * state 1.
	 */
	private void channelOn(byte[] buff) {
		int pos = 19;
		ByteBuffer buffer = ByteBuffer.wrap(buff, pos, buff.length - pos);
		buffer.getShort();
		short port = buffer.getShort();
		buffer.getShort();
		short channel = buffer.getShort();

		Event e = new Event();
		e.setCommand(Command.CHANNEL_ON);
		e.setChannelPort(port);
		e.setChannelCodeRange(Collections.singletonList(channel)
				.iterator());
		e.getParams().put("state", 2);
		EventDispatcher.getInstance().dispatchEvent(e);
	}

	private void channelOff(byte[] buff) {
		int pos = 19;
		ByteBuffer buffer = ByteBuffer.wrap(buff, pos, buff.length - pos);
		buffer.getShort();
		short port = buffer.getShort();
		buffer.getShort();
		short channel = buffer.getShort();

		Event e = new Event();
		e.setCommand(Command.CHANNEL_OFF);
		e.setChannelPort(port);
		e.setChannelCodeRange(Collections.singletonList(channel)
				.iterator());
		e.getParams().put("state", 1);
		EventDispatcher.getInstance().dispatchEvent(e);
	}

	/**
	 * Only packets whose byte 25 is 0x01 are parsed. The port is at 21–22, the text length at
	 * 26–27 and the text from 28, the layout PackageFactory.createCommand writes.
	 */
	private void handleCommand(byte[] buff) throws Exception {
		if (buff.length >= 28 && buff[25] == 0x01) {
			short port = ByteBuffer.wrap(buff, 21, 2).getShort();
			short size = ByteBuffer.wrap(buff, 26, 2).getShort();
			// Rejects a length that would run past the array. For example, with 33 bytes, up to 5
			// text bytes are allowed.
			if (size < 0 || size > buff.length - 28) {
				return;
			}
			String cmd = new String(buff, 28, size);
			Log.i(TAG, cmd);
			Event e = EventFactory.createEvent(cmd);
			if (e != null) {
				e.setAddressPort(port);
				EventDispatcher.getInstance().dispatchEvent(e);
			}
		}
	}

	/**
	 * Reads six shorts from offset 2. In the layout createHeader writes, these are the destination
	 * triple followed by the source triple, so replies mirror the peer's addressing.
	 */
	private void acknowledge(byte[] buff) {
		ByteBuffer buffer = ByteBuffer.wrap(buff);
		buffer.getShort();
		packageFactory.setSource_system(buffer.getShort());
		packageFactory.setSource_device(buffer.getShort());
		packageFactory.setSource_port(buffer.getShort());

		packageFactory.setDestination_system(buffer.getShort());
		packageFactory.setDestination_device(buffer.getShort());
		packageFactory.setDestination_port(buffer.getShort());
	}

	/**
	 * Loops until exactly len bytes are read, so a short read cannot split a frame. End of stream
	 * becomes an IOException.
	 */
	private void read(InputStream in, byte[] buff, int off, int len)
			throws IOException {
		int count = 0;
		int size;
		while (count < len) {
			size = in.read(buff, off + count, len - count);
			if (size < 0) {
				throw new IOException();
			}
			count += size;
		}
	}

	/**
	 * Stopping takes effect only after the current blocking read returns.
	 */
	public void setEnable(boolean enable) {
		this.enable = enable;
	}
	
	/**
	 * Each byte becomes two lowercase hex digits: adding 0x100 and dropping the first character
	 * turns 0x0A into "0a". A space precedes every index divisible by 4, and length serves as the
	 * exclusive end index.
	 */
	public static String getHexString(byte[] b, int offset, int length) {
        String result = ""; 
        for (int i=offset; i<length; i++) { 
        	if(i%4 == 0) {
        		result += " "; 
        	}
            result += Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 ); 
        } 
        return result; 
    } 
}
