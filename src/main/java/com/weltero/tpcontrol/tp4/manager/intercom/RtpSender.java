/*
 * Sends RTP packets over UDP to an address and port given by setup. The socket opens lazily on the
 * first send and closes on any send error, after which the next send reopens it. Sends are paced
 * so that packets leave about 10 ms apart. setup only takes effect while no socket is open.
 */
package com.weltero.tpcontrol.tp4.manager.intercom;

import android.os.SystemClock;

import com.weltero.tpcontrol.utils.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.concurrent.atomic.AtomicBoolean;

final class RtpSender {

    /**
     * Minimum spacing between sends, in milliseconds.
     */
    private static final int SEND_DELAY = 10;

    private final AtomicBoolean isConnected = new AtomicBoolean(false);
    private DatagramSocket rtpSocket;
    private DatagramPacket udpPacket;

    private InetAddress address;
    private long sendTime = 0;
    private int port;

    // region Public API
    public void send(RtpPacket rtpPacket) {

        if (!isConnected.get()) {
            initConnection(rtpPacket);
        }

        if (isConnected.get()) {

            byte[] bytes = rtpPacket.getBytes();

            // The one DatagramPacket is reused and pointed at this packet's array on every send.
            udpPacket.setData(bytes);
            udpPacket.setLength(bytes.length);
            udpPacket.setAddress(address);
            udpPacket.setPort(port);

            try {

                long now = System.currentTimeMillis();
                long diff = now - sendTime;
                long left = SEND_DELAY - diff;

                // Sleeps only for the rest of the interval: 4 ms after the last send it waits 6
                // ms. A difference of zero or less, or of 10 ms or more, sends at once.
                if (diff > 0 && diff < SEND_DELAY) {
                    SystemClock.sleep(left);
                }

                rtpSocket.send(udpPacket);

                sendTime = System.currentTimeMillis();

            } catch (IOException e) {
                Logger.w(e);
                closeConnection();
            }
        }
    }

    public void closeConnection() {
        if (isConnected.compareAndSet(true, false)) {
            if (rtpSocket != null) {
                rtpSocket.close();
                Logger.v("Outgoing socket is closed");
            }
        }
    }

    public void setup(InetAddress address, int port) {
        if (!isConnected.get()) {
            this.port = port;
            this.address = address;
        }
    }
    // endregion

    // region Implementation
    private void initConnection(RtpPacket rtpPacket) {

        // The flag is claimed before the socket exists, so only one caller opens it. Each failure
        // path below clears it again, so a later send retries the whole setup.
        if (isConnected.compareAndSet(false, true)) {

            if (address != null && port > 0 && rtpPacket != null) {

                try {
                    // Any free local port: the destination's port number may already be bound here
                    // (the player's receive port, or a peer on the same host).
                    rtpSocket = new DatagramSocket();
                    Logger.v("Outgoing socket initialized");
                } catch (SocketException e) {
                    Logger.w(e);
                    Logger.v("Outgoing socket failed to initialize");
                    closeConnection();
                }

                if (isConnected.get()) {
                    byte[] bytes = rtpPacket.getBytes();
                    udpPacket = new DatagramPacket(bytes, bytes.length);
                    Logger.v("Rtp sender initialized");
                }

            } else {
                closeConnection();
            }
        }
    }
    // endregion
}
