/*
 * Keeps one NetLinx connection alive and gives the rest of the app a small API for sending
 * channel, level, string, command, date-time and custom-event messages over it. start() or
 * pause(false) builds a NetLinxConnection and starts a background thread in run(), which calls
 * connect() again and again, waiting RECONNECT_TIMEOUT between tries. stop() or pause(true) clears
 * isRunning, interrupts that thread and closes the connection, so every field tied to a connection
 * is null while paused or stopped. Each send method returns quietly in that state. Connection
 * callbacks update isConnected and pass connect and disconnect events on to the registered
 * Listener set.
 */
package com.weltero.tpcontrol.net;

import android.content.Context;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.fragments.Tp4Fragment;
import com.weltero.tpcontrol.tp4.manager.Manager;
import com.weltero.tpcontrol.tp4.model.utils.ModelsHelper;
import com.weltero.tpcontrol.utils.Logger;

import java.util.HashSet;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class NetLinxManager extends NetLinxConnection.Adapter implements Manager, Runnable {

    /**
     * Pause in run() between reconnect attempts, in milliseconds; the log there shows it as 5000 /
     * 1000 = 5.0 seconds.
     */
    private static final int RECONNECT_TIMEOUT = 5000; //5 seconds

    /**
     * Only start, stop and pause change it, each through compareAndSet, so a second start or a
     * second pause is a no-op; run() also checks it to decide whether to loop again.
     */
    private final AtomicBoolean isRunning;
    /**
     * run() keeps looping only while this still refers to its own thread, so nulling it or
     * replacing it on pause or stop makes the old thread leave after its current connect or sleep.
     */
    private volatile Thread thread;

    /**
     * Null before start and after pause(true) or stop(); every send method checks it before
     * building a message.
     */
    private NetLinxConnection netLinxConnection;
    private NetLinxProtocol netLinxProtocol;

    private final HashSet<Listener> listeners;
    /**
     * Starts true and is updated by both connection callbacks; nothing else in this class reads
     * it.
     */
    private boolean isConnected = true;

    /**
     * Pending delayed pause scheduled by multitaskingTimeout; null when none is pending.
     */
    private ScheduledFuture<?> scheduledFuture = null;

    /**
     * Task given to the fragment's executor; when the multitasking timeout expires it pauses the
     * connection.
     */
    private Runnable runnableStop = new Runnable() {
        @Override
        public void run() {
            pause(true);
        }
    };

    /**
     * Provides the project used to build each connection, the network listener and the executor.
     * stop() nulls it, and after that pause(false) returns early and cannot reconnect.
     */
    private Tp4Fragment tp4Fragment;

    // Constructors
    // //////////////////////////////////////////////////////////////

    public NetLinxManager(Tp4Fragment tp4Fragment) {

        isRunning = new AtomicBoolean(false);
        listeners = new HashSet<Listener>();
        this.tp4Fragment = tp4Fragment;

    }

    // Public methods
    // ////////////////////////////////////////////////////////////

    public void addListener(NetLinxConnection.Listener listener) {

        // A listener given while not running is dropped, not stored; start and pause(false) re-add
        // the fragment's networkListener themselves after each new connection.
        if (isRunning.get()) { //may be paused
            netLinxConnection.addListener(listener);
        }

    }

    public void removeListener(NetLinxConnection.Listener listener) {

        if (isRunning.get()) { //may be paused
            netLinxConnection.removeListener(listener);
        }

    }

    public void addConnectionListener(Listener listener) {
        // Null and duplicate listeners are ignored, so each listener gets one callback per event.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeConnectionListener(Listener listener) {

        if (listener != null) {
            listeners.remove(listener);
        }

    }

    public void clearConnectionListeners() {
        // Listeners get onFinished first, while they are still registered, and are removed after.
        fireFinishedEvent();
        listeners.clear();
    }

    public void sendString(short port, String str) {
        // Unlike the channel and level senders this needs no completed handshake, only an existing
        // connection.
        if (netLinxConnection != null) {
            netLinxConnection.send(netLinxProtocol.createString(port, str, netLinxConnection.getSendBuffer()));
        }
    }

    public String getMasterIpString() {

        // An empty string is returned while no connection exists.
        String ip = "";

        if (netLinxConnection != null) {
            ip = netLinxConnection.getIpMasterString();
        }
        return ip;

    }

    public short getMasterSystemID() {
        // Zero is returned while no connection exists.
        short systemID = 0;
        if (netLinxConnection != null) {
            systemID = netLinxConnection.getMasterSystemID();
        }
        return systemID;
    }

    public void sendChannel(Integer portCode, boolean isTurnOn) {
        // Channel changes are dropped silently until the handshake on the current connection has
        // finished.
        if (netLinxConnection == null || !netLinxConnection.wasHandShake()) {
            return;
        }
        // portCode holds both a port and a channel code, which ModelsHelper separates.
        short port = ModelsHelper.getPort(portCode);
        short code = ModelsHelper.getCode(portCode);

        if (isTurnOn) {
            netLinxConnection.send(netLinxProtocol.createChannelOn(port, code, netLinxConnection.getSendBuffer()));
        } else {
            netLinxConnection.send(netLinxProtocol.createChannelOff(port, code, netLinxConnection.getSendBuffer()));
        }
    }

    public void sendOutputChannel(Integer portCode, boolean isTurnOn) {
        if (netLinxConnection == null || !netLinxConnection.wasHandShake()) {
            return;
        }
        short port = ModelsHelper.getPort(portCode);
        short code = ModelsHelper.getCode(portCode);
        netLinxConnection.send(netLinxProtocol.createOutputChannel(isTurnOn, port, code,
                netLinxConnection.getSendBuffer()));
    }

    public void sendCommand(short port, String command) {
        if (netLinxConnection != null) {
            netLinxConnection.send(netLinxProtocol.createCommand(port, command, netLinxConnection.getSendBuffer()));
        }
    }

    public void requestDateTime() {
        if (netLinxConnection != null) {
            netLinxConnection.send(netLinxProtocol.commandRequestCurrentTimeDate(netLinxConnection.getSendBuffer()));
        }
    }

    public void setDateTime(short month, short dayOfMonth, short year, short hours, short minutes, short seconds,
                            short dayOfWeek) {
        if (netLinxConnection != null) {
            netLinxConnection.send(netLinxProtocol.commandSetTimeDate(month, dayOfMonth, year, hours, minutes,
                    seconds, dayOfWeek, netLinxConnection.getSendBuffer()));
        }
    }

    public void sendCustomEvent(short type, short id, short port, short flag, int v1, int v2, int v3,
                                String value) {

        if (netLinxConnection != null) {
            netLinxConnection.send(netLinxProtocol.createCustomEvent(type, id, port, flag, v1, v2, v3,
                    value, netLinxConnection.getSendBuffer()));
        }
    }

    public void sendLevel(Integer portCode, int levelValue) {

        if (netLinxConnection == null || !netLinxConnection.wasHandShake()) {
            return;
        }
        short port = ModelsHelper.getPort(portCode);
        // A level is sent only when the decoded port is positive; port 0 or below sends nothing.
        if (port > 0) {
            short code = ModelsHelper.getCode(portCode);
            netLinxConnection.send(netLinxProtocol.createLevelValue(port, code, levelValue,
                    netLinxConnection.getSendBuffer()));
        }
    }

    @Override
    public void start(Context context) {
        // Guarantees that only one thread will call this method and only one
        // connection (active or passive) will be created
        if (isRunning.compareAndSet(false, true)) {
            // Create the active connection and a separate thread for connection
            // reconnection
            netLinxConnection = new NetLinxConnection(tp4Fragment.tp4Project);
            // The connection is assigned before the thread starts, so run() sees a non-null
            // connection when it copies the field.
            netLinxProtocol = netLinxConnection.netLinxProtocol;
            thread = new Thread(this);
            thread.start();

            // Add the listener in internal structures of this class and in the
            // active connection (to receive commands)
            netLinxConnection.addListener(this);
            // This forwards to the connection only because isRunning was already set to true
            // above.
            addListener(tp4Fragment.networkListener);
            Logger.d("Starting");
        }

    }

    @Override
    public void stop() {
        if (isRunning.compareAndSet(true, false)) {
            // Asks for connection to stop
            isRunning.set(false);
            // The connection is closed before the thread is interrupted; the interrupt wakes the
            // thread if it is sleeping between attempts, and it then leaves the loop because
            // isRunning is false.
            netLinxConnection.close();

            if (thread != null) {
                thread.interrupt();
                thread = null;
            }

            // Clearing the fragment makes this stop final, unlike pause(true), which keeps it for
            // a later resume.
            tp4Fragment = null;
            netLinxConnection = null;
            netLinxProtocol = null;
            Logger.d("Stopping");
        }
    }

    /**
     * true tears down the connection like stop() but keeps tp4Fragment; false rebuilds the
     * connection and thread the same way start() does, unless stop() has already run.
     */
    public void pause(boolean needPause) {
        Logger.d("pause needPause=%s netLinxConnection=%s/%s", needPause, netLinxConnection, tp4Fragment);
        if (needPause) {
            // A null connection means already paused or stopped, so there is nothing to tear down.
            if (netLinxConnection == null) {// not running/stopped
                return;
            }
            if (isRunning.compareAndSet(true, false)) {
                // Asks for connection to stop
                isRunning.set(false);
                if (thread != null) {
                    thread.interrupt();
                    thread = null;
                }
                // The thread field is already null here, so the old run loop exits instead of
                // reconnecting after this close.
                netLinxConnection.close();
                netLinxConnection = null;
                netLinxProtocol = null;
                Logger.d("Paused");
            }
        } else {
            if (tp4Fragment == null) {// not running/stopped
                return;
            }
            if (isRunning.compareAndSet(false, true)) {
                // Create the active connection and a separate thread for
                // connection reconnection
                netLinxConnection = new NetLinxConnection(tp4Fragment.tp4Project);
                netLinxProtocol = netLinxConnection.netLinxProtocol;
                thread = new Thread(this);
                thread.start();

                // Add the listener in internal structures of this class and in the
                // active connection (to receive commands)
                netLinxConnection.addListener(this);
                addListener(tp4Fragment.networkListener);
                Logger.d("Started");
            }
        }

    }

    private void stopMultitaskingTimeout() {
        if (scheduledFuture != null) {
            // cancel(false) does not interrupt a pause that has already begun running.
            scheduledFuture.cancel(false);
            scheduledFuture = null;
        }
    }

    /**
     * true (app back in front) cancels any pending pause and resumes if the connection is down.
     * false (app in background) schedules a pause after the preference timeout in minutes,
     * replacing any pending one, for example a timeout of 10 pauses after 10 minutes. If the
     * keep-WiFi preference is off it pauses at once. If the timeout is 0 or below nothing is
     * scheduled and the connection stays open.
     */
    public void multitaskingTimeout(boolean on) {
        if (on) {
            stopMultitaskingTimeout();
            if (!isRunning.get()) {// may be not started yet
                pause(false);
            }
        } else {
            if (Application.getPrefs().getKeepWiFiActive()) {
                int timeout = Application.getPrefs().getMultitaskingTimeout();
                if (timeout > 0) {
                    stopMultitaskingTimeout();
                    scheduledFuture = tp4Fragment.executor.schedule(runnableStop, timeout, TimeUnit.MINUTES);
                }
            } else {
                pause(true);
            }
        }
    }

    // Runnable overrides
    // //////////////////////////////////////////////////////////
    @Override
    public void run() {
        // A local copy, so nulling the field on pause or stop cannot cause a null dereference
        // inside the loop.
        NetLinxConnection connection = netLinxConnection;
        while (isRunning.get() && thread == Thread.currentThread() && connection != null) {
            connection.connect();
            // Connection ended while still running: wait before reconnecting
            if (isRunning.get() && thread == Thread.currentThread()) {
                // Interrupting the thread from pause or stop cuts the sleep short; the exception
                // is swallowed and the loop condition then ends the thread.
                synchronized (this) {
                    try {
                        Logger.d("Waiting %s secs before reconnect attempt",
                                (float) RECONNECT_TIMEOUT / (float) 1000.0);
                        Thread.sleep(RECONNECT_TIMEOUT);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }

    //***********************************************************
    // NetLinxConnection.Listener methods
    //***********************************************************

    @Override
    public void onConnectedDisconnected(int connectedDisconnected) {
        // 0 means disconnected and any other value connected; the event is fired on every
        // callback, even when the state did not change.
        if (connectedDisconnected == 0) {// disconnected
            if (isConnected) {
                isConnected = false;
            }
            fireDisconnectedEvent();
        } else {// connected
            if (!isConnected) {
                isConnected = true;
            }
            fireConnectedEvent();
        }
    }

    @Override
    public void onConnectStatus(int nTPErrorCode) {
        // Only codes 0, 1, 2, 5 and 6 change isConnected; other codes are ignored and no listener
        // event is fired from here.
        switch (nTPErrorCode) {
            // disconnected
            case 0: {
                if (isConnected) {
                    isConnected = false;
                }
            }
            break;
            // connected states
            case 1:
            case 2:
            case 5:
            case 6: {
                if (!isConnected) {
                    isConnected = true;
                }
            }
            break;
            default:
        }
    }

    private void fireConnectedEvent() {
        for (Listener listener : listeners) {
            listener.onConnected();
        }
    }

    private void fireDisconnectedEvent() {
        for (Listener listener : listeners) {
            listener.onDisconnected();
        }
    }

    private void fireFinishedEvent() {
        for (Listener listener : listeners) {
            listener.onFinished();
        }
    }

    public void applySettings() {
        if (netLinxConnection != null) {
            // When updateSettings reports a change, closing the connection lets run() reconnect
            // with the new settings after the usual wait.
            if (netLinxConnection.updateSettings()) {
                netLinxConnection.close();
            }
        }
    }

    // Listener interface
    // ///////////////////////////////////////////////////////////

    public static interface Listener {

        /**
         * Fired on each disconnect callback, also when already disconnected.
         */
        void onDisconnected();

        /**
         * Fired only by clearConnectionListeners, just before the listener is removed.
         */
        void onFinished();

        /**
         * Fired on each connect callback, also when already connected.
         */
        void onConnected();

    }

}
