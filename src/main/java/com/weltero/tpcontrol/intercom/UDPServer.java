/*
 * Receives 172-byte datagrams on a port and plays them through an AudioTrack on STREAM_MUSIC at
 * 8000 Hz, mono. For a multicast address it holds a Wi-Fi multicast lock and joins the group. Each
 * packet goes through Bar.mulaw2pcm into 160 PCM samples before it is written. The constructor
 * opens the socket and turns the speakerphone on, remembering its earlier state. run() loops until
 * destroy() clears isRunning, then leaves the group, releases the lock, closes the socket,
 * releases the track and restores the speakerphone.
 */
package com.weltero.tpcontrol.intercom;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.wifi.WifiManager;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.net.Bar;
import com.weltero.tpcontrol.utils.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

public class UDPServer implements Runnable {
	
	private DatagramSocket socket;
	private InetAddress inetAddress = null;
	private WifiManager.MulticastLock mcLock = null;
	
	private volatile boolean isRunning = false;
	private int port;
	private Thread thread;
	
	/**
	 * Stays 0 if the constructor returns early, so run() then leaves the speakerphone alone.
	 */
	private int speakerphoneOld = 0;	// 0 - don't know, 1 - off, 2 - on
	
	byte [] bufULAW = new byte[172];
	short [] bufPCM = new short[160];
	
	AudioTrack audioTrack;
	private static final int SOCKET_TIMEOUT = 1000;
	
	public UDPServer(int port, InetAddress inetAddress) {
		
		this.port = port;
		Logger.v("Creating UDPServer to " + inetAddress.getCanonicalHostName() + ":" + port);

		try {
			if (inetAddress.isMulticastAddress()) {
				WifiManager wifiManager = (WifiManager) AppContext.getInstance().getContext().getSystemService(Context.WIFI_SERVICE);
				// Obtain the MulticastLock
				if (wifiManager != null) {
					mcLock = wifiManager.createMulticastLock("TPControlLock");
					mcLock.acquire();
				}

				// The group address is rebuilt from the raw address bytes.
				this.inetAddress = InetAddress.getByAddress(inetAddress.getAddress());
				
				socket = new MulticastSocket(port);
				((MulticastSocket) socket).joinGroup(this.inetAddress);
				
			} else {
				// A null address means unicast, and run() uses this to skip leaving a group.
				this.inetAddress = null;
				socket = new DatagramSocket(port);
			}
			// The 1000 ms timeout makes receive() return so that the loop rechecks isRunning and
			// pauses playback when no audio arrives.
			socket.setSoTimeout(SOCKET_TIMEOUT);
			
		} catch (Exception ex) {
			Logger.d(ex.toString());
			// Returning here leaves audioTrack unset and the speakerphone unchanged.
			return;
		}

		// Try to detect if SpeakerPhone was turned on or off.
		AudioManager am = (AudioManager) Application.getContext().getSystemService(Context.AUDIO_SERVICE);
		// 2 means the speakerphone was already on and 1 means it was off and is now forced on.
		speakerphoneOld = (am.isSpeakerphoneOn()) ? 2 : 1;
		if (speakerphoneOld != 2) {
			am.setSpeakerphoneOn(true);
		}
		
		// Create AudioTrack
		int minSize = AudioTrack.getMinBufferSize(8000,
				AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		
		minSize = 2 * minSize;
		
		int strm = AudioManager.STREAM_MUSIC;
		
		audioTrack = new AudioTrack(strm, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT, minSize, AudioTrack.MODE_STREAM);
	}
	
	public void run() {
		
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
		
		DatagramPacket datagramPacket = new DatagramPacket(bufULAW, bufULAW.length);
		
		while (isRunning && socket != null) {
			try {
				socket.receive(datagramPacket);
				
				// While muted, packets are still received but discarded and playback is stopped.
				if (Intercom.spkMute) {
					audioTrack.stop();
					continue;
				}

				Bar.mulaw2pcm(bufULAW, bufPCM);

				// Playback restarts after a stop or pause, and the write below runs for every
				// received packet whatever the play state.
				if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
					audioTrack.play();
					audioTrack.write(bufPCM, 0, 160);
				
			} catch (SocketTimeoutException ex) {
				// Timer has expired. Temporary stop playback.
				try {
					audioTrack.pause();
				} catch (Exception ex2) {
					Logger.w(ex2.toString());
				}
				
			} catch (Exception ex) {
				Logger.w(ex.toString());
			}
		}
		
		// inetAddress is non-null only for multicast, so only that path leaves a group.
		if ((socket != null) && (inetAddress != null)) {
			if (inetAddress.isMulticastAddress()) {
				try {
					((MulticastSocket) socket).leaveGroup(inetAddress);
				} catch (IOException ex) {
					Logger.w(ex.toString());
				}
			}
		}

		if (mcLock != null) {
			mcLock.release();
			mcLock = null;
		}

		// close socket
		if ((socket != null) && (!socket.isClosed())) {
			socket.close();
		}
		socket = null;

		// Stop AudioTrack playback and release resource
		try {
			audioTrack.stop();
			audioTrack.release();
		} catch (Exception ex) {
			Logger.w(ex.toString());
		}
		
		try {
		// Try to restore previous SPK mode
			AudioManager am = (AudioManager) Application.getContext().getSystemService(Context.AUDIO_SERVICE);
			// Restores the state recorded in the constructor.
			if (speakerphoneOld != 0) {
				am.setSpeakerphoneOn((speakerphoneOld == 2));
			}
		} catch (Exception ex) {
			Logger.w(ex.toString());
		}
	}
	
	public synchronized void setVolume(int dBm) {
		
		// With the platform's 0.0 to 1.0 volume range, 50 gives a gain of 0.5 on both channels.
		float gain = (AudioTrack.getMaxVolume() - AudioTrack.getMinVolume()) / 100.0f * dBm;
		
		audioTrack.setStereoVolume(gain, gain);
	}
	
	public boolean isRunning() {
		return isRunning;
	}
	
	public int getPort() {
		return port;
	}
	
	/**
	 * Only the port is compared, so a new address on the same port keeps this server.
	 */
	protected boolean destroyedForPort(int port) {
		boolean bretval = false;
		
		if (this.port != port) {
			destroy();
			bretval = true;
		}
		
		return bretval;
	}
	
	public void start() {
		if (!isRunning) {
			Logger.v("Starting UDPServer thread");
			
			isRunning = true;
			try {
				thread = new Thread(this);
				thread.start();
				
			} catch (Exception ex) {
				Logger.w(ex.toString());
			}
		}
	}
	
	/**
	 * The join waits up to one socket timeout, plus cleanup, for run() to see the cleared flag.
	 */
	public void destroy() {
		Intercom.showModeView();
		Logger.v("UDPServer setting flag to finish thread");
		isRunning = false;
		if (thread != null) {
			try {
				thread.join();
			} catch (InterruptedException ex) {
				Logger.w(ex.toString());
			}
		}
	}
	
}
