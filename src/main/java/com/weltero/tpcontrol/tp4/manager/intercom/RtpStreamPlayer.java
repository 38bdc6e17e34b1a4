/*
 * Receives an RTP audio stream on its own thread and plays it. activate stores the address and
 * port and starts the receiver loop. The loop lazily opens either a multicast socket joined to the
 * group or a unicast socket bound to the port. Each datagram lands directly in the RtpPacket's
 * byte array, is converted by the RenderScript converter into 16-bit PCM and is handed to
 * AudioPlayer. deactivate stops playback, closes the socket to break the blocking receive and
 * waits for the thread. A socket error only closes the connection, and the loop reopens it on its
 * next pass.
 */
package com.weltero.tpcontrol.tp4.manager.intercom;

import android.os.Process;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.tp4.script.RenderScripts;
import com.weltero.tpcontrol.tp4.script.ScriptC_AudioConverter;
import com.weltero.tpcontrol.utils.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class RtpStreamPlayer {

    /**
     * 0 makes receive block with no time limit.
     */
    private static final int SOCKET_TIMEOUT = 0;
    /**
     * Longest wait in deactivate for the receiver thread to end, in milliseconds.
     */
    private static final int STOP_TIMEOUT = 1000;

    /**
     * Lifetime of the receiver thread: set by activate, and cleared by deactivate or when the
     * address or port is missing.
     */
    private final AtomicBoolean isRunning = new AtomicBoolean(false);
    /**
     * True while a socket is open or being opened; initConnection and closeConnection flip it with
     * compareAndSet, so each runs once per connection.
     */
    private final AtomicBoolean hasConnected = new AtomicBoolean(false);

    /**
     * Volatile because deactivate reads it from the caller's thread to close it.
     */
    private volatile DatagramSocket socket;
    private InetAddress address;

    private final ScriptC_AudioConverter audioConverter;
    private final RenderScript renderScript;

    private final AudioPlayer audioPlayer;

    private int port;

    private final Runnable receiverLoop;

    /**
     * Backed by rtpPacket's array, so receive writes straight into the packet the converter reads.
     */
    private final DatagramPacket packet;

    private Thread thread;

    private final RtpPacket rtpPacket;
    private final Allocation pcmAllocation;
    private final short[] pcmSample;

    public RtpStreamPlayer() {

        receiverLoop = new ReceiverLoop();

        rtpPacket = new RtpPacket();

        pcmSample = new short[RtpPacket.CONTENT_SIZE];

        audioPlayer = new AudioPlayer();

        RenderScripts scripts = Application.getScripts();
        renderScript = scripts.getRs();

        pcmAllocation = scripts.createAllocation(pcmSample);

        audioConverter = scripts.getAudioConverter();

        byte[] bytes = rtpPacket.getBytes();
        packet = new DatagramPacket(bytes, bytes.length);
    }

    // region Public API

    public void activate(InetAddress address, int port) {

        if (isRunning.compareAndSet(false, true)) {
            this.address = address;
            this.port = port;

            thread = new Thread(receiverLoop);
            thread.start();
        }
    }

    public void deactivate() {

        if (isRunning.compareAndSet(true, false)) {
            audioPlayer.dispose();
            if (thread != null) {
                thread.interrupt();
                // The receive blocks with no timeout and an interrupt does not end it, so the socket
                // is closed. The thread then closes its connection and exits, freeing the port
                // before a next activate binds it.
                DatagramSocket openSocket = socket;
                if (openSocket != null) {
                    openSocket.close();
                }
                try {
                    thread.join(STOP_TIMEOUT);
                } catch (InterruptedException e) {
                    Logger.w(e);
                }
                thread = null;
            }
            address = null;
            port = 0;
        }
    }

    public void mute(boolean toggleSwitch) {
        audioPlayer.mute(toggleSwitch);
    }

    public void setVolume(int percentage) {
        audioPlayer.setVolume(percentage);
    }
    // endregion

    // region Helpers
    private void initConnection() {

        if (hasConnected.compareAndSet(false, true)) {

            // A missing address or a port of 0 stops the loop instead of retrying.
            if (this.address != null && this.port != 0) {

                socket = null;

                if (this.address.isMulticastAddress()) {

                    MulticastSocket multicastSocket = null;

                    try {
                        // Binds the group's port on the wildcard address before the group is
                        // joined.
                        socket = multicastSocket = new MulticastSocket(this.port);
                    } catch (IOException e) {
                        Logger.w(e);
                    }

                    if (socket == null || multicastSocket == null) {
                        Logger.v("Failed to create RTP incoming multicast socket");
                        closeConnection();
                        return;
                    }

                    try {
                        multicastSocket.joinGroup(this.address);
                    } catch (IOException e) {
                        Logger.w(e);
                        closeConnection();
                        return;
                    }

                    Logger.v("Using RTP incoming multicast socket");
                } else {

                    try {
                        socket = new DatagramSocket(this.port);
                    } catch (SocketException e) {
                        Logger.w(e);
                    }

                    if (socket == null) {
                        Logger.v("Failed to create RTP incoming unicast socket");
                        closeConnection();
                        return;
                    }

                    Logger.v("Using RTP incoming unicast socket");
                }

            } else {
                Logger.w("Multicast address is not recognized");

                isRunning.set(false);
                closeConnection();
                return;
            }

            try {
                socket.setSoTimeout(SOCKET_TIMEOUT);
            } catch (SocketException e) {
                Logger.w(e);
                closeConnection();
            }
        }
    }

    private void closeConnection() {

        if (hasConnected.compareAndSet(true, false)) {

            if (socket != null) {
                socket.close();
                Logger.v("RTP incoming connection closed");
            }

            socket = null;
        }
    }
    // endregion

    private class ReceiverLoop implements Runnable {

        @Override
        public void run() {

            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);

            while (isRunning.get()) {
                if (!hasConnected.get()) {
                    initConnection();
                }

                // The running flag is read again after the socket is set, so a deactivate that ran
                // while it was opening ends the loop instead of a receive on a socket it missed.
                if (hasConnected.get() && isRunning.get()) {

                    try {
                        socket.receive(packet);
                    } catch (IOException e) {
                        Logger.d(e);
                        closeConnection();
                        continue;
                    }

                    // getFilledAllocation copies the received bytes into the script's input.
                    // finish waits for the script before the PCM allocation is synced and read
                    // back into pcmSample.
                    audioConverter.invoke_convertToPmc(rtpPacket.getFilledAllocation(), pcmAllocation);
                    renderScript.finish();

                    pcmAllocation.syncAll(Allocation.USAGE_SCRIPT);
                    pcmAllocation.copyTo(pcmSample);

                    // The loop keeps receiving whether the player is muted or its track has been
                    // disposed.
                    audioPlayer.play(pcmSample);
                }
            }

            // Runs once isRunning is cleared, so the receiver thread closes its own connection
            // even when deactivate already closed the socket.
            closeConnection();
        }
    }
}
