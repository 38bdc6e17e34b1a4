/*
 * Keeps one background connection to a NetLinx controller over a non-blocking socket and turns its
 * packets into app events. A single worker thread loops on the Config flags: connect opens the
 * channel and sends device info, work selects and then reads or writes, and restart and disconnect
 * close the connection. Incoming bytes build up in the attachment's input buffer and are split
 * into length-prefixed, checksummed packets. handlePackage routes each packet by two type bytes to
 * channel, level, command or handshake handlers, which dispatch Events or queue replies through
 * sendPackage. A timer checks every 10 seconds that packets still arrive, and onReceive reloads
 * preferences and restarts when they change.
 */
package com.weltero.tpcontrol.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.activity.StartUPActivity;
import com.weltero.tpcontrol.command.Command;
import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.event.EventDispatcher;
import com.weltero.tpcontrol.event.EventFactory;
import com.weltero.tpcontrol.xml.map.MapElement;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

public class NetLinxNetworkManager extends BroadcastReceiver implements Runnable {

	private Timer clockTimer;

	/**
	 * Runs on the Timer's own thread, so it only posts message 0 and leaves the watchdog work to
	 * timerHandler.
	 */
	private class Task extends TimerTask{
		public void run(){
			timerHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the manager, so
	 * timerSignal runs there and not on the Timer thread.
	 */
	private final Handler timerHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			timerSignal();
		}
	};

	private static final String TAG = NetLinxNetworkManager.class.getName();
	private static NetLinxNetworkManager instance = null;
	private static boolean enable = true;
	private static final int defaultPort = 1319;
	/**
	 * Period of the watchdog timer and the longest allowed gap, in milliseconds, between received
	 * packets before a restart is requested.
	 */
	private static final long HeartBeatCheckTime = 10000;
	private NetLinxNetworkListener listener;

	private String host = null;					// Текущий адрес
	private int port = 0;						// Текущий порт
	private String hostLocal = host;			// Адрес локального сервера
	private int portLocal = port;				// Порт локального сервера
	private String hostRemote = host;			// Адрес удаленного сервера
	private int portRemote = port;				// Порт удаленного сервера
	private boolean possibleRemoteHost = false;	// Рразрешение использования номера хоста
	private boolean use3G = false;				// Разрешение работы через удаленный хост


	private String version = "v0.0.0.1";
	private short  deviceID = (short) 0x2AF9;

	private Thread thread = null;
	/**
	 * Set only once the controller acknowledges system info, and cleared by disconnect;
	 * onDisconnect is reported only while it is set.
	 */
	private boolean wasConnected = false;

	/**
	 * Time of the last received packet, which the watchdog compares against; lastHeartBeat is the
	 * time of the last periodic status report.
	 */
	private long lastPing = 0;
	private long lastHeartBeat = 0;

	private Config config = new Config();

	/*
	 * NIO
	 */
	private SelectorProvider provider = null;
	private Selector selector = null;
	private SocketChannel channel = null;
	private SelectionKey key =null;
	private Attachment attachment = null;
	
	private PackageFactory packageFactory = null;

	private ConnectivityManager connectivityManager = null;
	
	/**
	 * Flags that tell the worker loop what to do next. The loop checks connect, then work, then
	 * disconnect, then restart, so the first one set wins.
	 */
	public class Config {
		private boolean connect = false;
		private boolean work = false;
		private boolean disconnect = false;
		private boolean init = false;
		private boolean restart = false;

		public void clear() {
			connect = false;
			work = false;
			disconnect = false;
			init = false;
			restart = false;
		}
		
		public boolean isInit() {
			return init;
		}
		public boolean isConnect() {
			return connect;
		}
		public boolean isWork() {
			return work;
		}
		public boolean isDisconnect() {
			return disconnect;
		}
		public boolean isRestart() {
			return restart;
		}

		/**
		 * Setting connect first clears every other flag. It also passes the device IP to the
		 * package factory, lowest byte first: ip 0x0A0B0C0D becomes {0x0D, 0x0C, 0x0B, 0x0A}.
		 */
		public void setConnect(boolean connect) {
			if(connect == true) {
				clear();
				if(packageFactory != null) {
					int ip = StartUPActivity.ipAddress;
					packageFactory.setIpAddr(new byte[]{
							(byte) (  ip        & 0xFF),
							(byte) ( (ip >> 8)  & 0xFF),
							(byte) ( (ip >> 16) & 0xFF),
							(byte) ( (ip >> 24) & 0xFF)});
				}
			}
			this.connect = connect;
		}
		public void setDisconnect(boolean aDisconnect) {
			if(aDisconnect == true) {
				clear();
			}
			this.disconnect = aDisconnect;
		}
		public void setRestart(boolean aRestart) {
			if(aRestart == true) {
				clear();
			}
			this.restart = aRestart;
		}
	}

	protected NetLinxNetworkManager() {}

	@Override
	public void run() {
		Log.i(TAG, "start: public void run()");
		// Idle wait in milliseconds, so the loop rechecks the flags at least this often even
		// without a notify.
		long timeoutTime = 500;
		setEnable(true);
		while(isEnable()) {
			if(config.isConnect()) {
				try{
					connect();
					// A restart flag set during connect, for example by setUse3G from another
					// thread, stops work from being entered.
					config.connect = false;
					if(!config.isRestart()) {
						config.work = true;
					}
				} catch(Exception e) {
					// A failed connect turns into a restart, which disconnects, sleeps again and
					// sets connect, so retries come about every 10 seconds.
					config.setRestart(true);
					Log.d(TAG, Log.getStackTraceString(e));
					try{
						Thread.sleep(5000);
					} catch (Exception ee) {
						Log.d(TAG, Log.getStackTraceString(e));
					}
				}
			} else
			if(config.isWork()) {
				try{
					work();
				} catch (Exception e) {
					Log.d(TAG, Log.getStackTraceString(e));
					config.setRestart(true);
				}
			} else
			if(config.isDisconnect()) {
				try{
					disconnect();
				} catch (Exception e) {
					Log.d(TAG, Log.getStackTraceString(e));
					try{
						Thread.sleep(5000);
					} catch (Exception ee) {
						Log.d(TAG, Log.getStackTraceString(e));
					}
					// Leaves the disconnect flag set, so the close is tried again after the pause.
					continue;
				}
				config.clear();
			} else
			if(config.isRestart()) {
				Log.d(TAG, "Restart...");
				try{
					disconnect();
				} catch (Exception e) { 
					Log.d(TAG, Log.getStackTraceString(e));
					try{
						Thread.sleep(5000);
					} catch (Exception ee) {
						Log.d(TAG, Log.getStackTraceString(e));
					}
					// The restart flag stays set, so the loop tries the disconnect again before it
					// reconnects.
					continue;
				}
				try{
					Thread.sleep(5000);
					config.setConnect(true);
				} catch(Exception e) { 
					Log.d(TAG, Log.getStackTraceString(e));
				}
			} else {
				synchronized(this) {
					try{
						this.wait(timeoutTime);
					} catch(Exception e) {
						Log.d(TAG, Log.getStackTraceString(e));
					}
				}
			}
		}
		// Reached once destroy clears the static enable flag. Clearing instance afterwards lets
		// getInstance build and start a fresh manager.
		try{
			disconnect();
		} catch (Exception e) {
			Log.d(TAG, Log.getStackTraceString(e));
		}
		instance = null;
		Log.i(TAG, "finish: public void run()");
	} 

	/**
	 * True only for a non-null, non-empty remote host with no spaces; "my host" and "" both give
	 * false.
	 */
	public boolean checkRemoteHost() {
		String sHost = hostRemote;
		if(sHost != null) {
			String s = sHost.replace(" ", "");
			if(sHost.equals("") || (! sHost.equals(s))) {
				sHost = null;
			}
		}
		return (sHost != null);
	}

	/**
	 * Reloads version, device ID, hosts and ports from preferences. It returns true when anything
	 * that needs a new session changed, and only then builds a new PackageFactory with the current
	 * device ID.
	 */
	public boolean init(Context context) {
		Log.i(TAG, "public void init(...)");
		boolean needReconnect = false;
		SharedPreferences tpcontrolPrefs =
			PreferenceManager.getDefaultSharedPreferences(context);
		String version = "v" + tpcontrolPrefs.getString(
			context.getString(R.string.key_version),
			context.getString(R.string.pref_version_default)
		);
		if(!this.version.equals(version)) {
			this.version = version;
			needReconnect = true; 
		}
		try{
			String sDeviceId = tpcontrolPrefs.getString(
				context.getString(R.string.key_device_id),
				context.getString(R.string.pref_device_id_default)
			);
			// Parsed as a decimal short. A value that does not parse is logged and the previous
			// deviceID is kept.
			Short deviceID = Short.valueOf(sDeviceId);
			if(this.deviceID != deviceID.shortValue()) {
				this.deviceID = deviceID.shortValue();
				needReconnect = true;
			}
		} catch(Exception e) {
			Log.d(TAG, Log.getStackTraceString(e));
		}
		try{
			String defLocalHost = context.getString(R.string.def_local_host);
			hostLocal =  tpcontrolPrefs.getString(context.getString(R.string.key_local_host), defLocalHost);
			portLocal = Integer.parseInt(tpcontrolPrefs.getString(context.getString(R.string.key_local_port), String.valueOf(defaultPort)));
			hostRemote = tpcontrolPrefs.getString(context.getString(R.string.key_remote_host), "");
			portRemote = Integer.parseInt(tpcontrolPrefs.getString(context.getString(R.string.key_remote_port), String.valueOf(defaultPort)));
			possibleRemoteHost = tpcontrolPrefs.getBoolean(context.getString(R.string.key_enable_3g), false);
			boolean hostChanged = false;
			// On the first call host is still null, so any non-null local host is taken and counts
			// as a change. Later calls switch back to the local host whenever it differs from the
			// current one.
			if(host == null) {
				if(hostLocal != null) {
					host = hostLocal;
					port = portLocal;
					hostChanged = true;
				} else if(hostRemote != null) {
					host = hostRemote;
					port = portRemote;
					hostChanged = true;
				}
			} else {
				if(! host.equals(hostLocal)) {
					host = hostLocal;
					port = portLocal;
					hostChanged = true;
				}
			}
			// If the host stayed the same, a changed port alone still counts as a change and
			// forces a reconnect.
			if(! hostChanged) {
				if(host == hostLocal) {
					if(port != portLocal) {
						port = portLocal;
						hostChanged = true;
					}
				} else if(host == hostRemote) {
					if(port != portRemote) {
						port = portRemote;
						hostChanged = true;
					}
				}
			}
			if(hostChanged) {
				needReconnect = true;
			}
		} catch(Exception e) {
			Log.d(TAG, Log.getStackTraceString(e));
		}
		if(needReconnect) {
			packageFactory = new PackageFactory(context);
			packageFactory.setDeviceID(deviceID);
		}
		return needReconnect;
	}

	/**
	 * Requests a restart when no packet has arrived for more than 10 seconds. It resets lastPing
	 * at the same time, so the next tick does not request it again before the reconnect resets it.
	 */
	private void timerSignal() {
		long currentTime = System.currentTimeMillis();
		if((currentTime - lastPing) > HeartBeatCheckTime) {
			lastPing = currentTime;
			config.setRestart(true);
		}
		// Reports status 1 to the listener at most once per 10-second period.
		if((currentTime - lastHeartBeat) >= HeartBeatCheckTime) {
			lastHeartBeat = currentTime;
			if(listener != null) {
				listener.onConnectionStatus(1);
			}
		}
	}

	private void connect() throws IOException {
		Log.i(TAG, "private void connect()");
		if(clockTimer != null) {
			clockTimer.cancel();
		}

		if(connectivityManager == null){throw new IOException("connectivityManager == null");}
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		Log.d("---------->","------>type=" + networkInfo.getType() + ", state=" + networkInfo.getState());

		if(networkInfo.getState() != NetworkInfo.State.CONNECTED) {
			throw new IOException("NetworkInfo.State.NO_CONNECTED");
		}
		// Without Wi-Fi, and with 3G not allowed, every flag is cleared so the loop goes idle and
		// does not retry until a flag is set again.
		if((networkInfo.getType() != ConnectivityManager.TYPE_WIFI) && (use3G == false)) {
			config.clear();
			throw new IOException("Disable 3G");
		}
		if(use3G == true) {
			host = hostRemote;
			port = portRemote;
		} else {
			host = hostLocal;
			port = portLocal;
		}
		// A throwaway blocking socket with a 5-second timeout checks that the endpoint is
		// reachable before the real channel is opened. Any failure comes back as an IOException,
		// which the run loop turns into a restart.
		try{
			Socket socketConn = new Socket();
			InetSocketAddress isa = new InetSocketAddress(host, port);
			socketConn.connect(isa,5000);
			socketConn.close();
		} catch(Exception e){
			throw new IOException("Unresolve");
		}

		InetSocketAddress address = new InetSocketAddress(host, port);
		// The channel is opened in blocking mode, so the connect finishes here, and only then is
		// it switched to non-blocking for the selector.
		this.channel = SocketChannel.open(address);

		this.channel.configureBlocking(false);

		this.provider = SelectorProvider.provider();
		this.selector = provider.openSelector();

		// Starts with read interest only; sendPackage adds OP_WRITE when there is queued output.
		this.key = this.channel.register(this.selector, SelectionKey.OP_READ);
		this.attachment = new Attachment();
		this.key.attach(this.attachment);

		// Resets both timestamps so the watchdog does not see the time before this connect as
		// silence.
		this.lastHeartBeat = this.lastPing = System.currentTimeMillis();

		byte[] msg = packageFactory.createDeviceInfo(this.version);
		sendPackage(msg);

		if(this.listener != null) {
			this.listener.onConnectionStatus(2);
		}
		this.clockTimer = new Timer();
		// The first tick comes one full period after connecting, then one every period after that.
		this.clockTimer.schedule(new Task(), HeartBeatCheckTime, HeartBeatCheckTime);
	}

	private void work() throws IOException {
		// The 100 ms timeout returns control to the run loop often enough to notice changed flags
		// and queued writes.
		int selectedCount = selector.select(100);
		if(selectedCount > 0) {

			Iterator<SelectionKey> it = selector.selectedKeys().iterator();
			while(it.hasNext()) {

				SelectionKey key = it.next();
				// Selected keys stay in the selected set until removed, so removing each one keeps
				// it from being handled twice.
				it.remove();

				if(key.isReadable()) {
					read(key);
				} else if(key.isWritable()) {
					write(key);
				} else {
					Log.e(TAG, "Illegal key: " + key.readyOps());
				}
			}
		}
	}

	/**
	 * Scratch buffer reused by every read, so one read takes at most 4096 bytes from the socket.
	 */
	private ByteBuffer buffer = ByteBuffer.allocate(4096);

	private void read(SelectionKey key) throws IOException {

		// read from channel
		SocketChannel channel = (SocketChannel) key.channel();
		Attachment attachment = (Attachment) key.attachment();
		buffer.clear();
		int size = channel.read(buffer);
		if(size < 0)
			throw new IOException("size is " + size);

		buffer.flip();
		// Incoming bytes are added to attachment.in, which keeps partial packets across reads.
		// Data that would not fit fails the connection instead of being dropped.
		if(buffer.remaining() > attachment.in.remaining())
			throw new IOException("package buffer overflow");
		attachment.in.put(buffer);

		checkPackageSize(attachment.in);
		// A packet is one lead byte, a big-endian 2-byte length N, N data bytes and one checksum
		// byte. The checksum is the low byte of the sum of the lead, length and data bytes. For
		// example N = 14 takes 18 bytes.
		while(checkPackage(attachment.in)) {

			attachment.in.flip();

			int sum = attachment.in.get() & 0xFF;

			byte[] bs = new byte[2];
			attachment.in.get(bs, 0, bs.length);
			for(int i = 0; i < bs.length; i++)
				sum += bs[i] & 0xFF;

			byte[] data = new byte[ByteBuffer.wrap(bs).getShort()];
			attachment.in.get(data, 0, data.length);
			for(int i = 0; i < data.length; i++)
				sum += data[i] & 0xFF;

			byte sumArray = attachment.in.get();
			if(sum % 256 != (sumArray & 0xFF)) {
				System.err.println("sum isn't valide");
				// After flip and the reads above, compact keeps only the bytes after the bad
				// packet, so that packet is thrown away and parsing goes on with the rest.
				attachment.in.compact();
				checkPackageSize(attachment.in);
				continue;
			}

			// Moves any bytes of the next packet to the front and leaves the buffer ready for more
			// writes, the same effect as compact.
			size = attachment.in.remaining();
			if(size > 0) {
				bs = new byte[size];
				attachment.in.get(bs);

				attachment.in.clear();
				attachment.in.put(bs);
			} else {
				attachment.in.clear();
			}
			checkPackageSize(attachment.in);

			try {
				handlePackage(data);
			} catch(Exception ex) {
				// A handler failure is wrapped unchecked, so it leaves work without the
				// IOException path and reaches the run loop's catch, which requests a restart.
				throw new RuntimeException(ex);
			}
		}
	}

	private void write(SelectionKey key) throws IOException {

		// write to channel
		SocketChannel channel = (SocketChannel) key.channel();

		// Locked against sendPackage, which appends to the same buffer from other threads.
		synchronized(attachment.out) {

			attachment.out.flip();
			int write = channel.write(attachment.out);
			if (write < 0)
				throw new IOException("write -1");
			int remaining = attachment.out.remaining();
			if(remaining > 0) {
				byte[] bs = new byte[remaining];
				attachment.out.get(bs);

				attachment.out.clear();
				attachment.out.put(bs);
			} else {
				attachment.out.clear();
				// The key was selected as writable, so the OP_WRITE bit is set and XOR clears it.
				// This stops the selector from reporting writable while there is nothing to send.
				key.interestOps(key.interestOps() ^ SelectionKey.OP_WRITE);
			}
		}
	}

	/**
	 * Queues bytes for the worker thread's write step and does nothing while not connected. If the
	 * output buffer is full, ByteBuffer.put throws BufferOverflowException. The bytes go out at a
	 * later select, within about 100 ms.
	 */
	public void sendPackage(byte[] msg) {
		if(this.attachment != null) {
			if(this.channel != null) {
				if(this.channel.isConnected()) {
					synchronized(attachment.out) {
						attachment.out.put(msg);
						key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);
					}
				}
			}
		}
	}

	/**
	 * Reads the length with an absolute getShort at index 1, so the write position is left alone.
	 * A complete packet needs N + 4 bytes in the buffer.
	 */
	private boolean checkPackage(ByteBuffer buffer) {

		if(buffer.position() < 3)
			return false;
		int pkgSize = buffer.getShort(1);
		return pkgSize >= 0 && buffer.position() >= pkgSize + 4;
	}

	/**
	 * Throws as soon as the length field is readable if the packet could never fit in the input
	 * buffer, instead of waiting forever for it to complete.
	 */
	private void checkPackageSize(ByteBuffer buffer) throws IOException {
		if(buffer.position() >= 3) {
			int pkgSize = buffer.getShort(1);
			if(pkgSize < 0 || pkgSize + 4 > buffer.capacity())
				throw new IOException("Illegal package size: " + pkgSize);
		}
	}

	private void handlePackage(byte[] data) throws Exception {
		// Any complete packet with a valid checksum counts as a sign of life, even one too short
		// to be handled.
		lastPing = System.currentTimeMillis();
		// Bytes 17 and 18 pick the message type, so shorter packets are ignored.
		if(data.length < 19) {
			return;
		}
		byte[] msg;
		if((data[17] == 0) && (data[18] == 12)) {
			handleCommand(data);
		} else if((data[17] == 5) && (data[18] == 1)) {
			msg = packageFactory.createPingResponse();    // Отправляем PING-response
			sendPackage(msg);
			if(this.listener != null) {
				this.listener.onConnectionStatus(2);
			}

		} else if ((data[17] == 0) && (data[18] == 6)) { // Channel ON
			channelOn(data);
		} else if ((data[17] == 0) && (data[18] == 7)) { // Channel OFF
			channelOff(data);
		} else if ((data[17] == 0) && (data[18] == 10)) {	// Level Value
			levelValue(data);
		} else if ((data[17] == 0) && (data[18] == 1)) { // Ack System Info
			acknowledge(data);
			this.wasConnected = true;
			if(this.listener != null) {
				listener.onConnect();
			}

			msg = packageFactory.createPortCount();	// Отправляем PortCount
			sendPackage(msg);

			// Orders elements by port alone, with a null port counted as 0. In the TreeSet,
			// elements with the same port count as equal, so each distinct port appears once.
			Comparator<MapElement> portComparator = new Comparator<MapElement>() {
				@Override
				public int compare(MapElement object1, MapElement object2) {
					int thisResult = 0;
					int anotherResult = 0;
					if(object1.getPort() != null) {
						thisResult = (int)object1.getPort().shortValue();
					}
					if(object2.getPort() != null) {
						anotherResult = (int)object2.getPort().shortValue();
					}
					return thisResult - anotherResult;
				}
			};
			// Orders elements by port shifted left 16 plus code, so the TreeSet holds one element
			// for each distinct port and code pair. A null port gives 0 whatever the code.
			Comparator<MapElement> portComparator1 = new Comparator<MapElement>() {
				@Override
				public int compare(MapElement object1, MapElement object2) {
					int thisResult = 0;
					int anotherResult = 0;
					if(object1.getPort() != null) {
						thisResult = object1.getPort().shortValue() << 16;
						if(object1.getCode() != null) {
							thisResult += (int) object1.getCode().shortValue();
						}
					}
					if(object2.getPort() != null) {
						anotherResult = object2.getPort().shortValue() << 16;
						if(object2.getCode() != null) {
							anotherResult += (int) object2.getCode().shortValue();
						}
					}
					return thisResult - anotherResult;
				}
			};

			Set<MapElement> meSet = new TreeSet<>(portComparator);
			meSet.addAll( AppContext.getInstance().getTp4Data().getMap().getLevelMap().values() );
			meSet.addAll( AppContext.getInstance().getTp4Data().getMap().getChannelMap().values() );
			meSet.addAll( AppContext.getInstance().getTp4Data().getMap().getAddressMap().values() );

			// For each nonzero port in any map, this sends a level count, one level size for each
			// distinct level code on that port, and a channel count when the highest channel code
			// is above 255. It then sends string and command sizes.
			for(MapElement me : meSet) {
				Short port = me.getPort();
				if(port != null) {
					if(port.shortValue() != 0) {
						Set<MapElement> meSet1 = new TreeSet<>(portComparator1);
						meSet1.addAll( AppContext.getInstance().getTp4Data().getMap().getLevelMap().values() );
						// The level count sent is the project-wide total, the same for every port.
						msg = packageFactory.createLevelCount(port, AppContext.getInstance().getTp4Data().getProject().getLevelCount());
						sendPackage(msg);

						for(MapElement me1 : meSet1) {
							Short port1 = me1.getPort();
							if(port1 != null) {
								if(port1.equals(port)) {
									Short code = me1.getCode();
									if(code != null) {
										msg = packageFactory.createLevelSize(port, code);
										sendPackage(msg);
									}
								}
							}
						}

						Set<MapElement> meSet11 = new TreeSet<>(portComparator1);
						meSet11.addAll( AppContext.getInstance().getTp4Data().getMap().getChannelMap().values() );
						// Highest channel code mapped to this port, starting from 0; null codes
						// and other ports are skipped.
						Short codeMax = 0;
						for(MapElement me1 : meSet11) {
							Short code = me1.getCode();
							if(me1.getPort() != null) {
								if(me1.getPort().equals(port)) {
									if(code != null) {
										if(codeMax < code.shortValue()) {
											codeMax = code;
										}
									}
								}
							}
						}
						if(codeMax > 255) {
							msg = packageFactory.commandOutputChannelCount(codeMax, port);
							sendPackage(msg);
						}
						msg = packageFactory.createStringSize(port);
						sendPackage(msg);

						msg = packageFactory.createCommandSize(port);
						sendPackage(msg);
					}
				}
			}
		} else if ((data[17] == 2) && (data[18] == 13)) { // src = 2, cmd = D
			msg = packageFactory.createEthernetIPAddress();
			sendPackage(msg);
		}
	}

	/**
	 * Each resource is closed only if it exists, so this also works after a connect that failed
	 * part way. Listener callbacks fire only if a handshake had finished.
	 */
	private void disconnect() throws IOException {
		Log.i(TAG, "disconnect");
		if(this.clockTimer != null) {
			this.clockTimer.cancel();
		}

		if(this.key != null) {
			this.key.cancel();
		}
		if(this.channel != null) {
			if(this.channel.isConnected() == true) {
				this.channel.close();
			}
		}
		if(this.selector != null) {
			this.selector.close();
		}

		if(this.listener != null) {
			if(this.wasConnected == true) {
				this.wasConnected = false;
				this.listener.onDisconnect();
				this.listener.onConnectionStatus(0);
			}
		}
	}

	/**
	 * Skips bytes 0 and 1, then copies six big-endian shorts from bytes 2 to 13 into the factory:
	 * source system, device and port, then destination system, device and port.
	 */
	private void acknowledge(byte[] buff) {
		//AA 0E 00 11 00 02 00 00 00 7D 00 0B 00 00 00 01 00 02 04 02 00 05 00 01 01 09 00
		//AA 11 00 14 00 02 00 00 00 7D 00 0B 00 00 00 01 00 02 04 0D 40 00 10 00 00 00 01 00 02 04 02 07 02 42 07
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
	 * The payload starts at byte 19: port at 21 and 22, level at 25 and 26, value type at 27 and
	 * value from 28. The type picks the width. For example, type 32 with bytes 0x01 0x2C gives
	 * 300, and an unknown type leaves the value at 0.
	 */
	private void levelValue(byte[] buff) {
		int pos = 19;
		ByteBuffer buffer = ByteBuffer.wrap(buff, pos, buff.length - pos);
		buffer.getShort();        // = 0
		short port = buffer.getShort();
		buffer.getShort();        // = 0
		short level = buffer.getShort();

		int valueType = buffer.get() & 0xFF;

		int value1 = 0;

		if(valueType == 16 || valueType == 17) {
			value1 = buffer.get() & 0xFF;
		} else if(valueType == 32 || valueType == 33) {
			value1 = buffer.getShort() & 0xFFFF;
		} else if(valueType == 64 || valueType == 65) {
			value1 = buffer.getInt();
		} else if(valueType == 79) {
			// Float and double values are cut to an int, so 7.9 becomes 7.
			value1 = Float.valueOf(buffer.getFloat()).intValue();    // float
		} else if(valueType == 143) {
			value1 = Double.valueOf(buffer.getDouble()).intValue(); // double
		}

		Event e = new Event();
		e.setCommand(Command.LEVEL_VALUE);
		e.setLevelPort(port);
		e.setLevelCodeRange(Collections.singletonList(level).iterator());
		e.getParams().put("level", value1);
		EventDispatcher.getInstance().dispatchEvent(e);
	}

	private void channelOn(byte[] buff) {
		//Channel Number: 13
		//Rest of data: 0
		//Status: DEV_CHAN_ON (2)
		int pos = 19;
		// Uses the same layout as levelValue: port at bytes 21 and 22, channel at bytes 25 and 26.
		// The event carries state 2.
		ByteBuffer buffer = ByteBuffer.wrap(buff, pos, buff.length - pos);
		buffer.getShort();        // = 0
		short port = buffer.getShort();
		buffer.getShort();        // = 0
		short channel = buffer.getShort();

		Event e = new Event();
		e.setCommand(Command.CHANNEL_ON);
		e.setChannelPort(port);
		e.setChannelCodeRange(Collections.singletonList(channel).iterator());
		e.getParams().put("state", 2);
		EventDispatcher.getInstance().dispatchEvent(e);
	}

	private void channelOff(byte[] buff) {
		//Channel Number: 13
		//Rest of data: 0
		//Status: DEV_CHAN_OFF (1)
		int pos = 19;
		// Uses the same layout as channelOn, but the event carries state 1.
		ByteBuffer buffer = ByteBuffer.wrap(buff, pos, buff.length - pos);
		buffer.getShort();        // = 0
		short port = buffer.getShort();
		buffer.getShort();        // = 0
		short channel = buffer.getShort();

		Event e = new Event();
		e.setCommand(Command.CHANNEL_OFF);
		e.setChannelPort(port);
		e.setChannelCodeRange(Collections.singletonList(channel).iterator());
		e.getParams().put("state", 1);
		EventDispatcher.getInstance().dispatchEvent(e);
	}

	/**
	 * Handles only string commands, marked by byte 25 equal to 1. The port is at bytes 21 and 22
	 * and the length at 26 and 27, and the text starts at byte 28. A length that is negative or
	 * runs past the data is ignored.
	 */
	private void handleCommand(byte[] buff) throws Exception {
		if(buff.length < 28) {
			return;
		}
		if(buff[25] == 1) { // send byte string
			short port = ByteBuffer.wrap(buff, 21, 2).getShort();
			short size = ByteBuffer.wrap(buff, 26, 2).getShort();
			if(size < 0 || size > buff.length - 28) {
				return;
			}
			// Decoded with the platform default charset. Text that EventFactory does not turn into
			// an event is dropped.
			String cmd = new String(buff, 28, size);
			Event e = EventFactory.createEvent(cmd);
			if(e != null) {
				e.setAddressPort(port);
				EventDispatcher.getInstance().dispatchEvent(e);
			}
		}
	}

	/**
	 * The loop runs from offset up to, but not including, length, and puts a space before each
	 * index divisible by 4. Adding 0x100 keeps two digits: 0x0A becomes "10a", then "0a".
	 */
	public static String getHexString(byte[] b, int offset, int length) {
		String result = "";
		for(int i = offset; i < length; i++) {
			if((i % 4)==0 ) {
				result += " ";
			}
			result += Integer.toString((b[i] & 0xFF) + 0x100, 16).substring(1);
		}
		return result;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Reloads settings when the broadcast arrives and restarts only if something changed. The
		// idle loop also rechecks the flags within 500 ms.
		if(instance.init(context) == true) {
			instance.config.setRestart(true);
			synchronized(this) {
				notifyAll();
			}
		}
	}

	/**
	 * Only clears the static flag. The worker leaves its loop at the next check, disconnects and
	 * clears instance.
	 */
	public void destroy() {
		setEnable(false);
	}

	/**
	 * Builds and starts the manager with its worker thread at most once, using double-checked
	 * locking. While disabled it returns whatever instance exists, which may be null.
	 */
	public static NetLinxNetworkManager getInstance() {
		if(isEnable()){
			if(instance==null) {
				synchronized(NetLinxNetworkManager.class) {
					if(instance==null) {
						instance = new NetLinxNetworkManager();
						Log.d(TAG, "Created NetLinxNetworkManager");
						instance.thread = new Thread(instance, "NetLinxNetworkManager");
						Log.d(TAG, "Start NetLinxNetworkManager");
						instance.thread.start();
					}
				}
			}
		}
		return instance;
	}

	public static boolean isEnable() {
		return enable;
	}

	public static void setEnable(boolean enable) {
		NetLinxNetworkManager.enable = enable;
	}

	public void setListener(NetLinxNetworkListener listener) {
		this.listener = listener;
	}
	public Config getConfig() {
		return this.config;
	}

	public PackageFactory getPackageFactory() {
		return packageFactory;
	}

	/**
	 * Turning 3G off always forces a restart. Turning it on restarts only if there is a remote
	 * host and the current host is not already that host.
	 */
	public void setUse3G(boolean use3G) {
		if(use3G == false) {
			this.use3G = use3G;
			config.setRestart(true);
		} else if(this.use3G != use3G) {
			if(use3G == true){
				if(this.hostRemote != null) {
					if((this.host == null) || (! this.host.equals(this.hostRemote))) {
						this.use3G = use3G;
						config.setRestart(true);
					}
				}
			}
		}
	}

	public void setConnectivityManager(ConnectivityManager cm) {
		this.connectivityManager = cm;
	}

	/**
	 * True only for an active Wi-Fi network in the CONNECTED state. Any exception while asking is
	 * logged and gives false.
	 */
	public boolean isWifiConnection() {
		boolean r = false;
		try{
			if(connectivityManager != null) {
				NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
				if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					if(networkInfo.getState() == NetworkInfo.State.CONNECTED) {
						r = true;
					}
				}
			}
		} catch(Exception e) {
			Log.d(TAG, Log.getStackTraceString(e));
		}
		return r;
	}

	public boolean getPossibleRemoteHost() {
		return possibleRemoteHost;
	}
}
