/*
 * Records microphone audio at 8000 Hz, mono, 16-bit on its own thread and sends it as fixed
 * 160-sample packets through an ISocket bound to the given port and aimed at the given address.
 * start() sets the running flag and launches run(). destroy() clears the flag and joins the
 * thread, after which run() stops and releases the recorder and closes the socket. Between reads,
 * run() polls Intercom.micMute, and setVolume sets a static gain that every sender reads.
 */
package com.weltero.tpcontrol.intercom;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;

import com.weltero.tpcontrol.net.Bar;
import com.weltero.tpcontrol.utils.Logger;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class UDPSender implements Runnable {

	private int port = 0;
	private InetAddress inetAddress = null;

	private ISocket rtpSocket = null;
	private volatile boolean isRunning = false;
	private Thread thread;
	private static float micLevel = 1.0f;
	
	
	/**
	 * If the socket cannot be created, the constructor returns with rtpSocket null, inetAddress
	 * null and port 0, so run() still records but sends nothing.
	 */
	public UDPSender(InetAddress inetAddress, int port) {
		Logger.v("Creating UDPSender to %s:%d", inetAddress.getCanonicalHostName(), port);
		try {
			DatagramSocket socket = new DatagramSocket(port);
			
			rtpSocket = new ISocket(socket, inetAddress, port);
		} catch (SocketException ex) {
			Logger.w(ex);
			return;
		}

		this.inetAddress = inetAddress;
		this.port = port;
	}
	
	public boolean isRunning() {
		return isRunning;
	}
	
	public void run() {
		
		int n = 0;
		long stamp = 0;
		
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		
		int minSize = AudioRecord.getMinBufferSize(8000,
				AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		
		// Doubling the platform minimum gives the recorder a larger buffer.
		minSize = 2 * minSize;
		
		int frameSize = 50;
		// 50 * 1.5 gives 75, so buffer2 holds 160 * 76 = 12160 shorts, though each read uses only
		// the first 160.
		frameSize = (int)(frameSize * 1.5);

		// RTP header + one frame of mu-law payload
		byte[] buffer = new byte[172];
		IPacket rtp_packet = new IPacket(buffer, 0);
		
		
		rtp_packet.setPayloadLength(160);
		
		AudioRecord ar = null;
		short[] buffer2 = new short[160 * (frameSize + 1)];

		while (isRunning) {
			if (ar == null) {
				ar = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, 8000,
						AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
						minSize);
				// If the recorder fails to initialise, the loop ends and the thread finishes
				// without sending.
				if (ar != null && ar.getState() == AudioRecord.STATE_INITIALIZED) {
					try {
						ar.startRecording();
					} catch (IllegalStateException ex) {
						// A failed start releases the recorder and retries after 100 ms.
						ar.release();
						ar = null;
						SystemClock.sleep(100);
						continue;
					}
				} else {
					ar = null;
					break;
				}
			}
			
			// Check if microphone is muted
			// If muted, stop AudioRecord until mute is released
			if (Intercom.micMute) {
				try {
					// The recorder is stopped while muted and restarted once mute clears or the
					// sender is destroyed.
					ar.stop();
					while (isRunning && Intercom.micMute) {
						// sleep and wait
						SystemClock.sleep(100);
					}
					
					ar.startRecording();
				} catch (IllegalStateException ex) {
					Logger.d(ex.toString());
				}
			}
			// 160 samples at 8000 Hz is 20 ms of audio, and shorter reads are dropped.
			int len = ar.read(buffer2, 0, 160);
			
			if (len >= 160) {
				Bar.pcm2mulaw(buffer2, buffer, micLevel);

				// The sequence number rises by 1 and the timestamp by 160 per packet, so the third
				// packet carries sequence 2 and timestamp 480.
				rtp_packet.setSequenceNumber(n);
				n++;
				stamp += 160;
				rtp_packet.setTimestamp(stamp);
				
				try {
					if (rtpSocket != null) {
						rtpSocket.send(rtp_packet);
					}
				} catch (IOException ex) {
					Logger.w(ex.toString());
				}
			}
		}
		
		if (ar != null) {
			ar.stop();
			ar.release();
		}
		
		if (rtpSocket != null) {
			rtpSocket.close();
			rtpSocket = null;
		}
	}
	
	/**
	 * A level of 80 stores 80 in Intercom.micValue and sets the gain to 0.8.
	 */
	public static synchronized void setVolume(int level) {
		Intercom.micValue = level;
		micLevel = ((float) level) / 100.0f;
	}
	
	public void start() {
		if (!isRunning) {
			Logger.v("Starting UDPSender thread ");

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
	 * Destroys the sender and returns true when the port differs, or when the stored address is
	 * set and differs.
	 */
	protected boolean destroyedFor(InetAddress inetAddress, int port) {
		boolean bretval = false;
		
		if (this.port != port) {
			bretval = true;
		}
		
		if (!bretval && (this.inetAddress != null)) {
			if (!this.inetAddress.equals(inetAddress)) {
				bretval = true;
			}
		}
		
		if (bretval) {
			destroy();
		}
		return bretval;
	}

	/**
	 * The join blocks the caller until run() has released the recorder and socket.
	 */
	public void destroy() {
		Intercom.showModeView();
		Logger.v("UDPSender setting flag to finish thread");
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
