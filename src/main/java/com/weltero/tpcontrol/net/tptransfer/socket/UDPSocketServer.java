/*
 * Runs a UDP responder on its own minimum-priority thread. Every PERIOD ms it sends a small packet
 * to the broadcast address on the configured port. Between sends it waits for incoming datagrams
 * and answers any whose first little-endian int is SEARCH_ID or SEARCH_ID1 with the bytes of an
 * AnswerSearchV1 built for the same port. Each time the inner loop ends, whether from a socket
 * error, restart() or stop(), the run loop closes the socket, waits RETRY_PERIOD and rebuilds the
 * socket and packets.
 */
package com.weltero.tpcontrol.net.tptransfer.socket;

import android.os.SystemClock;

import com.weltero.tpcontrol.net.tptransfer.answers.AnswerSearchV1;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicBoolean;

public class UDPSocketServer implements Runnable {
    private static final long RETRY_PERIOD = 10 * 1000;
    private static final byte[] BROADCAST_ADDRESS = new byte[]{-1, -1, -1, -1};

    private static final int BROADCAST_ID = 0x0000128F;
    private static final int SEARCH_ID = 45558712;
    private static final int SEARCH_ID1 = 45558713;
    private static final int PERIOD = 10000;

    /**
     * isAlive keeps the whole thread going; isRunning only ends the current socket session, so
     * clearing isRunning alone leads to a socket rebuild.
     */
    private final AtomicBoolean isRunning = new AtomicBoolean(true);
    private final AtomicBoolean isAlive = new AtomicBoolean(true);
    private AnswerSearchV1 answer;
    private DatagramSocket socket;
    private DatagramPacket datagramPacket;
    private DatagramPacket packet;
    private final byte[] buffer = new byte[8];
    private int socketPort;
    /**
     * Little-endian view over buffer; receive() clears it, so getInt() in run() reads bytes 0-3 of
     * the datagram just received.
     */
    private final ByteBuffer byteBuffer = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
    private Thread thread;
    private long lastBroadcast;

    public UDPSocketServer() {
    }

    /**
     * Does nothing while a thread exists; to change the port of a running server use restart().
     */
    public void start(int socketPort) {
        if (thread == null) {
            this.socketPort = socketPort;
            isRunning.set(true);
            isAlive.set(true);
            this.thread = new Thread(this);
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }
    }

    public void stop() {
        isAlive.set(false);
        isRunning.set(false);
        // Skips the join when called from the worker itself, which would otherwise wait on its own
        // end forever.
        if (thread != null && thread != Thread.currentThread()) {
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        thread = null;
    }

    @Override
    public void run() {
        while (isAlive.get()) {//run loop
            isRunning.set(true);
            initSocket();
            initAddress();

            while (isRunning.get()) {
                // A send failure, or a receive timeout or error, skips the reply and re-checks
                // isRunning, so a cleared flag is seen within about the 1000 ms receive timeout.
                if (send() || receive()) continue;

                final int recSearchId = byteBuffer.getInt();
                if (recSearchId == SEARCH_ID || recSearchId == SEARCH_ID1) {

                    byte[] bytes = answer.getBytes();
                    // packet still holds the sender's address and port from receive(), so the
                    // answer goes back to the asker; receive() puts buffer back as its data before
                    // the next wait.
                    packet.setData(bytes);
                    packet.setLength(bytes.length);

                    try {
                        socket.send(packet);
                    } catch (IOException ignored) {
                    }
                }
            }
            if (socket != null) {
                socket.close();
            }
            // After a session ends the socket is reopened only after RETRY_PERIOD; an interrupt
            // from stop() during this wait ends the thread.
            if (isAlive.get()) {
                try {
                    Thread.sleep(RETRY_PERIOD);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    private boolean receive() {
        byteBuffer.clear();
        packet.setData(buffer);
        packet.setLength(buffer.length);
        boolean bReturn = true;
        try {
            socket.receive(packet);
            bReturn = false;
        } catch (SocketTimeoutException ignored) {
        } catch (Exception e) {
            isRunning.set(false);
        }
        return bReturn;
    }

    private boolean send() {
        long currentTime = System.currentTimeMillis();
        // lastBroadcast is updated before sending, so a failed send is retried only after the next
        // PERIOD, not on every pass.
        if (currentTime - lastBroadcast > PERIOD) {
            lastBroadcast = currentTime;
            try {
                socket.send(datagramPacket);
            } catch (IOException ignored) {
                return true;//error
            }
        }
        return false;//ok
    }

    private void initAddress() {
        InetAddress addr;
        try {
            addr = InetAddress.getByAddress(BROADCAST_ADDRESS);
        } catch (UnknownHostException e) {
            isRunning.set(false);
            return;
        }
        byteBuffer.clear();
        byteBuffer.putInt(BROADCAST_ID);
        try {
            // The clone keeps the broadcast payload, BROADCAST_ID little-endian in its first four
            // bytes, apart from buffer, which later receives overwrite.
            datagramPacket = new DatagramPacket(byteBuffer.array().clone(), byteBuffer.array().length, addr, socketPort);
        } catch (IllegalArgumentException ex) {
            isRunning.set(false);
            return;
        }
        packet = new DatagramPacket(buffer, buffer.length);
        answer = new AnswerSearchV1(socketPort);
    }

    private void initSocket() {
        try {
            socket = new DatagramSocket(socketPort);
            socket.setReuseAddress(false);
            socket.setBroadcast(true);
            socket.setSoTimeout(1000);
        } catch (SocketException | IllegalArgumentException e) {
            isRunning.set(false);
        }
    }

    /**
     * Only records the new port and ends the current session; run() opens the socket on that port
     * after the RETRY_PERIOD wait.
     */
    public void restart(int localPort) {
        if (socketPort == localPort) return;
        socketPort = localPort;
        isRunning.set(false);
    }

}
