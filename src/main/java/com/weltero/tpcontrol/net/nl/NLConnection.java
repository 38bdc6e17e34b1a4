/*
 * Keeps one TCP session to a master on a background thread, reading framed packages into a 64 KB
 * buffer and dispatching each through handlePackage, which replies through a per-session
 * NLPackageSender. connect() starts the thread. run() opens the socket, loops over reads, tears
 * the session down, then uses reconnectTimeout to decide whether to post connectAction on the UI
 * handler again. Each incoming event (channel, level, command, time, file info, download progress,
 * authorization, master info) reaches one NLConnectionListener through a Runnable posted to that
 * handler. A State value tracks authorization and file downloads, and downloaded chunks are
 * streamed to disk and acknowledged one at a time.
 */
package com.weltero.tpcontrol.net.nl;

import android.os.Handler;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.net.Bar;
import com.weltero.tpcontrol.prefs.Preferences;
import com.weltero.tpcontrol.prefs.Profile;
import com.weltero.tpcontrol.tp4.action.CreateNLConnectionAction;
import com.weltero.tpcontrol.tp4.manager.PortCodeConstants;
import com.weltero.tpcontrol.tp4.model.Tp4Project;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.utils.ModelsHelper;
import com.weltero.tpcontrol.utils.Logger;
import com.weltero.tpcontrol.view.ToastMaker;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * The same instance is handed to each new Thread in connect(), so the reader thread and callers of
 * the public send methods share these fields. sendPackage, createConnection and destroyConnection
 * all lock on this instance.
 */
public final class NLConnection implements Runnable, NLProtocolConstants {
    private static final boolean DEBUG = false;
    public static final boolean TRACE_ICSP_PACKETS = false;
    /**
     * InputStream.read returns this value once the peer has closed the stream.
     */
    private static final int EOF_MARK = -1;
    // Connection timeout
    private static final int CONNECTION_TIMEOUT = 5000;
    // Socket read operation blocking timeout
    private static final int CONNECTION_TIMEOUT_SO = 15000;
    /**
     * Reconnect value that run() and disconnect(long) turn into an immediate uiHandler.post of
     * connectAction.
     */
    private static final long ZERO_RECONNECT_TIMEOUT = 0;
    // Default timeout
    private static final long DEFAULT_RECONNECT_TIMEOUT = 5000;
    /**
     * Only disconnect() stores this value. connect() swaps it back to the default.
     */
    private static final long NO_RECONNECT_TIMEOUT = -1;

    /**
     * Positive means reconnect after that many ms, zero means reconnect at once, and negative
     * means no reconnect. After disconnect() automatic reconnects stay off until connect(),
     * reconnect() or reconnectMomentary() changes it.
     */
    private final AtomicLong reconnectTimeout = new AtomicLong(DEFAULT_RECONNECT_TIMEOUT);

    // ICSP profile
    private short deviceId;
    /**
     * Taken from the first 0x0001 package of a session, cleared to 0 by flush, and exposed through
     * getDstSystem.
     */
    private short dstSystem;
    /**
     * deviceName, host and port are copied from the current profile by updateSettings. Until that
     * is called, host is null and port is 0.
     */
    private String deviceName;
    private String host;
    private int port;

    /**
     * requestFile and requestFileInfo both overwrite this field, so only the most recent request
     * is matched against directory entries and transfer events.
     */
    private String fileName;
    /**
     * Stays null until requestFile runs. handleTransmitInfo refuses a transfer with
     * ERROR_OPENING_FILE while it is null.
     */
    private File downloadDir;

    private final Preferences preferences;
    /**
     * True from connect() until run() finishes or disconnect wins the compareAndSet. It prevents a
     * second reader thread from starting.
     */
    private final AtomicBoolean isRunning = new AtomicBoolean(false);
    /**
     * Flipped only inside synchronized blocks by compareAndSet. Because of that, only one of run()
     * or disconnect actually tears the socket down.
     */
    private final AtomicBoolean isConnected = new AtomicBoolean(false);
    private Socket socket;
    /**
     * Every client send method except requestFile, requestFileInfo and the configuration senders
     * returns silently while this is false.
     */
    private final AtomicBoolean useStaticAuthorization = new AtomicBoolean();

    private Thread thread;
    private NLPackageSender packageSender;

    private InputStream inStream;
    private OutputStream fileOutputStream;

    private String deviceIpAddress;
    private String masterIpAddress;
    private String masterMac;
    /**
     * Decides whether a dynamic 0x0503 assignment completes authorization at once or waits in
     * AUTHORIZING for the 0x0097 master info package.
     */
    private boolean isMasterInfoReceived;
    private boolean isLedOn;
    private boolean isEncrypted;
    /**
     * True between requestFileInfo and the directory entry whose number equals the total. Entries
     * that arrive while it is false are ignored.
     */
    private boolean isWaitingInfo;
    /**
     * Credentials used for the 0x0701 key exchange. They are set through setArc, which
     * updateSettings also calls.
     */
    private String arcUser;
    private String arcPassword;

    /**
     * Refreshed by every package except 0x0502 and at connect time. Blink handling compares
     * against it to detect a silent master.
     */
    private long lastNonBlinkCmdTime;
    private File bufferFile;
    /**
     * fileModTime, fileExists and fileExactSize collect the directory-listing result. The download
     * counters below turn into the progress percentage.
     */
    private Date fileModTime;
    private boolean fileExists;
    private int fileExactSize;
    private int expectedSize;
    private int downLoadedSize;

    /**
     * Reused to build the master IP and MAC strings. It is only touched from handlePackage on the
     * reader thread.
     */
    private final StringBuilder stringBuilder = new StringBuilder();
    /**
     * Received bytes are appended at position. A package that fills all 64 KB without being parsed
     * ends the read loop.
     */
    private final ByteBuffer readBuffer = ByteBuffer.allocate(1024 * 64);
    /**
     * The backing array of readBuffer, so InputStream.read writes directly into the buffer's
     * storage.
     */
    private final byte[] bufferBytes = readBuffer.array();

    /**
     * The application-wide handler. Listener events, toasts and reconnect attempts are all posted
     * here.
     */
    private final Handler uiHandler;
    /**
     * Created once so that removeCallbacks can cancel a pending reconnect by identity before a new
     * one is posted.
     */
    private final CreateNLConnectionAction connectAction;

    @NonNls
    private NLConnectionListener connectionListener;

    /**
     * Reset to UNAUTHORISED by flush at the start of every session.
     */
    private State state = State.UNAUTHORISED;

    public NLConnection() {
        // Only the handler, preferences and connect action are set here. Connection settings stay
        // empty until updateSettings copies them from the profile.
        uiHandler = Application.getHandler();
        preferences = Application.getPreferences();

        arcUser = null;
        arcPassword = null;

        connectAction = new CreateNLConnectionAction(this);
    }

    @Override
    public void run() {
        // While the app is configuring, no socket is opened, but the reconnect scheduling below
        // still runs, so connection is retried later.
        final boolean configuring = preferences.isConfiguring();
        if (!configuring) {
            createConnection();
            // This call returns only when the session ends. destroyConnection then closes the
            // socket, and closeDownloadFileStream closes any half-written download.
            readAndProcessData();
            destroyConnection();
            closeDownloadFileStream();
        }

        // Cleared before any reconnect is scheduled, so a later connect() can pass its
        // compareAndSet and start a fresh thread.
        isRunning.set(false);

        // Removing first keeps at most one pending connectAction. With the default 5000 ms the
        // next attempt comes five seconds after this thread ends; after disconnect() the value is
        // -1 and nothing is posted.
        uiHandler.removeCallbacks(connectAction);
        final long timeout = reconnectTimeout.get();
        if (timeout > 0) {
            uiHandler.postDelayed(connectAction, timeout);
        } else if (timeout == ZERO_RECONNECT_TIMEOUT) {
            uiHandler.post(connectAction);
        } else {
            // Nothing to do. Disconnecting
            Logger.d("Disconnecting");
        }
    }

    /**
     * The loop ends on any IOException, including the read timeout, when the buffer is full, at
     * end of stream, or when a package fails to parse or handlePackage returns false. Each of
     * these leads run() into teardown.
     */
    private void readAndProcessData() {
        if (!isConnected.get()) {
            return;
        }

        int bytesRead;
        boolean isPackageHandled = true;
        while (isPackageHandled) {
            // position..limit is the free space left after any bytes still waiting to form a whole
            // package.
            if (readBuffer.position() < readBuffer.limit()) {                   // Check if there is still space in the buffer
                try {
                    // With the 15000 ms SO timeout, 15 seconds without data makes this read throw.
                    // The exception breaks the loop and ends the session.
                    bytesRead = inStream.read(bufferBytes, readBuffer.position(), readBuffer.limit() - readBuffer.position());
                } catch (IOException ignored) {
                    Logger.d(ignored);
                    break;
                }
            } else {
                Logger.d("Package exceeds %dKb", 64);
                break;
            }

            if ((bytesRead == EOF_MARK)) {                                      // Check if EOF is reached
                Logger.d("NI closed connection");                               // Well, seems to be the end of the stream
                break;
            } else {
                // Restoring the limit to capacity before advancing position keeps the next
                // free-space check measured against the whole buffer.
                readBuffer.limit(readBuffer.capacity());
                readBuffer.position(readBuffer.position() + bytesRead);
            }

            // Drains every complete package already buffered, so one read that carries several
            // packages dispatches them all. A trailing partial package waits for the next read.
            while (NLPackageParser.containsFullPackage(readBuffer) && isPackageHandled) {
                final NLPackage nlPackage = NLPackageParser.parsePackage(readBuffer);
                // A null parse result or a false from handlePackage stops both loops. run() then
                // closes the connection and applies the reconnect rule.
                if ((nlPackage == null || !handlePackage(nlPackage))) {
                    isPackageHandled = false;
                }
            }
        }
    }

    public void connect() {
        // Calls made while a thread is running do nothing.
        if (isRunning.compareAndSet(false, true)) {
            // Only a no-reconnect value left by disconnect() is replaced. A pending zero or
            // positive timeout is kept.
            reconnectTimeout.compareAndSet(NO_RECONNECT_TIMEOUT, DEFAULT_RECONNECT_TIMEOUT);
            thread = new Thread(this);
            thread.start();
        }
    }

    public void reconnect() {
        // Ends the current session and lets run() schedule a new attempt after the default 5000
        // ms.
        disconnect(DEFAULT_RECONNECT_TIMEOUT);
    }

    public void reconnectMomentary() {
        // Ends the current session and asks run() to post a new attempt right away.
        disconnect(ZERO_RECONNECT_TIMEOUT);
    }


    public void disconnect() {
        // Ends the session with reconnects disabled. The else branch of disconnect(long) also
        // cancels any reconnect already pending.
        disconnect(NO_RECONNECT_TIMEOUT);
    }

    private void disconnect(final long timeout) {
        // With a live thread, the timeout is stored before interrupting, because run() reads
        // reconnectTimeout after its loop ends. Closing the socket makes a blocked read throw so
        // the loop ends.
        if (isRunning.compareAndSet(true, false)) {
            Logger.v("Interrupting connection");
            reconnectTimeout.set(timeout);
            thread.interrupt();
            destroyConnection();                                                // The thread may be interrupted while the connection is being created,
                                                                                // so the connection is also destroyed here
            thread = null;
        } else {
            // No thread is running, so the reconnect is scheduled here directly. For -1 the
            // pending action is only cancelled.
            uiHandler.removeCallbacks(connectAction);                           // It can be that runnable is already waiting to be executed
            if (timeout == ZERO_RECONNECT_TIMEOUT) {
                uiHandler.post(connectAction);
            }
            if (timeout > ZERO_RECONNECT_TIMEOUT) {
                uiHandler.postDelayed(connectAction, timeout);
            }
        }
        // Runs on every disconnect path, whether or not a thread was running.
        preferences.setSipDebugEnabled(false);
    }

    //================================================================================================================
    // API for client
    //================================================================================================================

    public void sendChannel(final Integer portCode, final boolean isSet) {
        // ModelsHelper splits the combined port code into port and channel. Like every send, the
        // package is dropped when there is no connection.
        if (useStaticAuthorization.get()) {
            final short port = ModelsHelper.getPort(portCode);
            final short code = ModelsHelper.getCode(portCode);
            final ByteBuffer packet = NLPackageFactory.createChannel(isSet, port, code);
            sendPackage(packet);
        }
    }

    public void sendOutputChannel(final Integer portCode, final boolean isSet) {
        // Same gating and split as sendChannel, but NLPackageFactory builds an output-channel
        // package instead.
        if (useStaticAuthorization.get()) {
            final short port = ModelsHelper.getPort(portCode);
            final short code = ModelsHelper.getCode(portCode);
            final ByteBuffer packet = NLPackageFactory.createOutputChannel(isSet, port, code);
            sendPackage(packet);
        }
    }

    public void sendCommand(final short port, @NonNls String command) {
        // The command text goes out unchanged on the given port, and only after static
        // authorization.
        if (useStaticAuthorization.get()) {
            final ByteBuffer packet = NLPackageFactory.createCommand(port, command);
            sendPackage(packet);
        }
    }

    public void setDateTime(short month, short day, short year, short hour, short minutes, short seconds, short weekDay) {
        // The seven fields go straight to NLPackageFactory in the order given, and are sent only
        // after static authorization.
        if (useStaticAuthorization.get()) {
            final ByteBuffer packet = NLPackageFactory.commandSetTimeDate(month, day, year, hour, minutes, seconds, weekDay);
            sendPackage(packet);
        }
    }

    public void sendCustomEvent(short eventCode, short addressCode, short port, short data0Low, int data0High, int data1Low, int data1High, String params) {
        // Every argument goes unchanged into NLPackageFactory.createCustomEvent.
        if (useStaticAuthorization.get()) {
            final ByteBuffer packet = NLPackageFactory.createCustomEvent(eventCode, addressCode, port, data0Low, data0High, data1Low, data1High, params);
            sendPackage(packet);
        }
    }

    public void sendLevel(final Integer portCode, final int level) {
        if (useStaticAuthorization.get()) {
            final short port = ModelsHelper.getPort(portCode);
            if (port > 0) {                                                 // Level channels are always greater than 0
                final short code = ModelsHelper.getCode(portCode);
                final ByteBuffer packet = NLPackageFactory.createLevelValue(port, code, level);
                sendPackage(packet);
            }
        }
    }

    public void sendString(final short port, @NonNls final String string) {
        if (useStaticAuthorization.get()) {
            final ByteBuffer packet = NLPackageFactory.createString(port, string);
            sendPackage(packet);
        }
    }

    public void sendDateTimeRequest() {
        if (useStaticAuthorization.get()) {
            final ByteBuffer packet = NLPackageFactory.commandRequestCurrentTimeDate();
            sendPackage(packet);
        }
    }

    public void requestFile(@NonNls final String fileName, @NonNls final String subDir) {
        // Unlike the channel senders, this is not gated by authorization. sendPackage still drops
        // it if no connection is open.
        Logger.d("Requesting %s to %s", fileName, subDir);
        this.fileName = fileName;
        // handleTransmitInfo later creates the file here when the master announces the transfer.
        // The mkdirs result is only logged.
        downloadDir = new File(Application.getTp4FilesDir(), subDir);
        if (!downloadDir.exists()) {
            final boolean ignored = downloadDir.mkdirs();
            Logger.v("Dir [%s] created %s", downloadDir.getAbsolutePath(), ignored);
        }
        final ByteBuffer packet = NLPackageFactory.requestFile(fileName);
        sendPackage(packet);
    }

    public void requestFileInfo(@NonNls final String fileName) {
        Logger.v("Requesting info for %s", fileName);
        // Resets the result fields before sending a directory listing request. If no entry ends
        // with fileName, the listener later receives false, size 0 and the time of this call.
        this.fileName = fileName;
        isWaitingInfo = true;
        fileExactSize = 0;
        fileModTime = new Date();
        fileExists = false;
        final ByteBuffer packet = NLPackageFactory.getDirListening();
        sendPackage(packet);
    }

    public void setConnectionListener(@NotNull @NonNls final NLConnectionListener listener) {
        // Only one listener is kept; a new one replaces the old.
        connectionListener = listener;
    }

    public void removeConnectionListener() {
        connectionListener = null;
    }

    public int getDstSystem() {
        return dstSystem;
    }

    //================================================================================================================
    // Connection listener firing events
    //================================================================================================================

    private void fireOnConnectedEvent() {
        // Capturing the field in a local means the event still reaches the listener registered at
        // post time, even if removeConnectionListener runs before the Runnable does. Every fire
        // method below follows the same pattern.
        if (connectionListener != null) {
            // Capture the current listener for the posted callback
            final NLConnectionListener connectionListener = this.connectionListener;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    connectionListener.onConnected();
                }
            });
        }
    }

    private void fireOnDisconnectedEvent() {
        if (connectionListener != null) {
            // Capture the current listener for the posted callback
            final NLConnectionListener connectionListener = this.connectionListener;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    connectionListener.onDisconnected();
                }
            });
        }
    }

    private void fireLedStatusChangedEvent() {
        if (connectionListener != null) {
            // Capture the current listener for the posted callback
            final NLConnectionListener connectionListener = this.connectionListener;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // isLedOn and isEncrypted are read when the Runnable runs on the handler, not
                    // when it is posted.
                    connectionListener.onLedStatus(isLedOn, isEncrypted());
                }
            });
        }
    }

    private void fireFileTransferProgress(final String name, final int progress) {
        // progress is the whole-number percentage computed in handleDataChunk.
        if (connectionListener != null) {
            // Capture the current listener for the posted callback
            final NLConnectionListener connectionListener = this.connectionListener;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    connectionListener.onFileTransferProgress(name, progress);
                }
            });
        }
    }

    private void fireChannelChangedEvent(final Integer portCode, final boolean isSet) {
        if (connectionListener != null) {
            // Capture the current listener for the posted callback
            final NLConnectionListener connectionListener = this.connectionListener;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    connectionListener.onChannelChange(portCode, isSet);
                }
            });
        }
    }

    private void fireLevelChangedEvent(final Integer portCode, final int level) {
        if (connectionListener != null) {
            // Capture the current listener for the posted callback
            final NLConnectionListener connectionListener = this.connectionListener;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    connectionListener.onLevelChange(portCode, level);
                }
            });
        }
    }

    private void fireOnTimeArrivedEvent(final int month, final int monthDay, final int year, final int hours, final int min, final int sec, final int weekDay) {
        if (connectionListener != null) {
            // Capture the current listener for the posted callback
            final NLConnectionListener connectionListener = this.connectionListener;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    connectionListener.onTimeArrived(month, monthDay, year, hours, min, sec, weekDay);
                }
            });
        }
    }

    private void fireOnCommandArrivedEvent(final String command, final short port) {
        if (connectionListener != null) {
            // Capture the current listener for the posted callback
            final NLConnectionListener connectionListener = this.connectionListener;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    connectionListener.onCommandArrived(command, port);
                }
            });
        }
    }

    private void fireOnFileTransferAborted(final String fileName, final FileNakReason reason) {
        if (connectionListener != null) {
            // Capture the current listener for the posted callback
            final NLConnectionListener connectionListener = this.connectionListener;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    connectionListener.onFileTransferFail(fileName, reason);
                }
            });
        }
    }

    private void fireOnFileInfoReceived(final String fileName, final boolean exists, final Date date, final int size) {
        if (connectionListener != null) {
            // Capture the current listener for the posted callback
            final NLConnectionListener connectionListener = this.connectionListener;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    connectionListener.onFileInfoReceived(fileName, exists, date, size);
                }
            });
        }
    }

    private void fireOnFileReceivedEvent(final String fileName) {
        if (connectionListener != null) {
            // Capture the current listener for the posted callback
            final NLConnectionListener connectionListener = this.connectionListener;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    connectionListener.onFileReceived(fileName);
                }
            });
        }
    }

    private void fireOnAuthorized() {
        if (connectionListener != null) {
            // Capture the current listener for the posted callback
            final NLConnectionListener connectionListener = this.connectionListener;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // useStaticAuthorization is read when the Runnable runs, so it reports the
                    // mode current at that moment.
                    connectionListener.onAuthorized(useStaticAuthorization.get());
                }
            });
        }
    }

    private void fireOnMasterInfoReceived(final String masterMac) {
        if (connectionListener != null) {
            // Capture the current listener for the posted callback
            final NLConnectionListener connectionListener = this.connectionListener;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    connectionListener.onMasterInfoArrived(masterMac);
                }
            });
        }
    }

    private void fireOnConnectionAbortedEvent(final IOException reason) {
        if (connectionListener != null) {
            // Capture the current listener for the posted callback
            final NLConnectionListener connectionListener = this.connectionListener;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    connectionListener.onConnectionAborted(reason);
                }
            });
        }
    }

    //================================================================================================================
    // Private methods
    //================================================================================================================

    private synchronized void sendPackage(@NonNls @NotNull final ByteBuffer outPackage) {
        // Synchronized with createConnection and destroyConnection, so packageSender cannot be
        // replaced or closed while a package is being queued. Packages are dropped while
        // disconnected.
        if (isConnected.get() && packageSender != null) {

            outPackage.array();
            ByteBuffer packet;
            // Once a 0x0703 package has enabled encryption, every outgoing package is encrypted
            // before it is queued.
            if (isEncrypted) {
                packet = NLPackageFactory.encrypt(outPackage);
            } else {
                packet = outPackage;
            }

            packageSender.add(packet);
        }
    }

    public void setLedStatus(final boolean isLedOn) {
        // Fires only on an actual change, so repeated pings with the same LED bit post no events.
        if (this.isLedOn != isLedOn) {
            this.isLedOn = isLedOn;
            fireLedStatusChangedEvent();
        }
    }

    /**
     *
     * @return true if any connection setting has changed (device id, name, host, port or credentials)
     */
    public boolean updateSettings() {
        // Copies each profile field that differs and reports whether anything changed. The open
        // socket is not touched; callers decide from the result whether to reconnect.
        final Profile profile = preferences.getCurrentProfile();
        boolean needRebuild = false;
        if (deviceId != profile.deviceId) {
            deviceId = profile.deviceId;
            needRebuild = true;
        }
        if (!ModelsHelper.areEqual(deviceName, profile.deviceName)) {
            deviceName = profile.deviceName;
            needRebuild = true;
        }
        if (!ModelsHelper.areEqual(host, profile.host)) {
            host = profile.host;
            needRebuild = true;
        }
        if (port != profile.port) {
            port = profile.port;
            needRebuild = true;
        }
        String user = null, password = null;
        String[] bar = profile.getICSP();
        // The ICSP credentials count only as an exact pair. Any other shape clears both to null,
        // which also counts as a change if credentials were set before.
        if (bar != null && bar.length == 2) {
            user = bar[0];
            password = bar[1];
        }
        // setArc always stores the new values. For example, a changed password alone makes this
        // true and so the method returns true.
        if (setArc(user, password)) {
            needRebuild = true;
        }
        return needRebuild;
    }

    private void createConnection() {
        synchronized (this) {
            // isConnected is set before the socket exists and rolled back on failure. When it is
            // false, readAndProcessData returns at once and run() goes straight to rescheduling.
            if (isConnected.compareAndSet(false, true)) {
                // Port values outside the TCP range skip the socket entirely and report a
                // disconnect without an abort reason.
                if (port >= 0 && port <= 65535) {
                    final InetSocketAddress inetSocketAddress = new InetSocketAddress(host, port);
                    socket = new Socket();
                    OutputStream outStream;
                    try {
                        socket.connect(inetSocketAddress, CONNECTION_TIMEOUT);
                        // After the 5000 ms connect timeout, this 15000 ms read timeout bounds
                        // each blocking read in readAndProcessData.
                        socket.setSoTimeout(CONNECTION_TIMEOUT_SO);
                        inStream = socket.getInputStream();
                        outStream = socket.getOutputStream();
                    } catch (IOException e) {
                        isConnected.set(false);
                        socket = null;
                        fireOnConnectionAbortedEvent(e);
                        fireOnDisconnectedEvent();
                        return;
                    }
                    final InetAddress inetAddress = socket.getLocalAddress();
                    // Resets per-session state, passing the local address bytes and deviceId to
                    // NLPackageFactory.reset, before any package of the new session is handled.
                    flush(inetAddress.getAddress());
                    // Drops bytes left over from the previous session so they are not parsed as
                    // part of this one.
                    readBuffer.clear();
                    deviceIpAddress = inetAddress.getHostAddress();

                    packageSender = new NLPackageSender(outStream);
                    // Starts the blink timer fresh; otherwise a stale value could trip the 15 s
                    // blink timeout on the first blink.
                    lastNonBlinkCmdTime = System.currentTimeMillis();
                    fireOnConnectedEvent();
                    Logger.d("Connection created to %s", host);
                } else {
                    isConnected.set(false);
                    socket = null;
                    Logger.d("Failed to create connection to %s", host);
                    fireOnDisconnectedEvent();
                }
            }
        }
    }

    public void destroyConnection() {
        synchronized (this) {
            // Public and reached from both run() and disconnect. The compareAndSet lets only the
            // first caller close anything.
            if (isConnected.compareAndSet(true, false)) {
                // Close all streams
                try {
                    final InputStream stream = socket.getInputStream();
                    stream.close();
                } catch (IOException ignored) {
                    // Close silently
                }
                try {
                    final OutputStream stream = socket.getOutputStream();
                    stream.close();
                } catch (IOException ignored) {
                    // Close silently
                }
                // Close socket
                try {
                    socket.close();
                } catch (IOException ignored) {
                    // Close silently
                }
                // Fire event about uncompleted file transfer
                if (state == State.DOWNLOADING) {
                    fireOnFileTransferAborted(fileName, FileNakReason.CANCEL_ABORT);
                }

                packageSender.close();
                fireOnDisconnectedEvent();
                Logger.d("Connection destroyed");
            }
        }
    }

    /**
     * @param tp4Project project
     */
    public void sendConfigOf(final Tp4Project tp4Project) {
        // The order is fixed: configuration first, then the G4WC command, then the project's
        // startup string.
        sendConfigurations(tp4Project);
        sendCommandG4WC();
        sendStartUpString(tp4Project);
    }

    public boolean isEncrypted() {
        return isEncrypted;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getMasterAddress() {
        return masterIpAddress;
    }

    public boolean handlePackage(NLPackage nlPackage) {
        // Blinks are excluded, so a session that receives only 0x0502 packages lets the time grow
        // until the blink check ends it.
        if (nlPackage.msgCmd != 0x0502) {                               // Only non-blink commands will update last nonBlinkCmdTime
            lastNonBlinkCmdTime = System.currentTimeMillis();
        }
        // Returning false ends the read loop and therefore the session. Only the blink timeout and
        // a failed key exchange do that.
        boolean result = true;
        switch (nlPackage.msgCmd) {
            case 0x0001:                                                // Device id assigned (static connection)
                // Only the first assignment in UNAUTHORISED counts; repeats in later states are
                // ignored.
                if (state == State.UNAUTHORISED) {
                    Logger.i("Static connection established");
                    dstSystem = nlPackage.dstSystem;
                    // The package's destination and source addressing go to NLPackageFactory.setup
                    // before authorization is reported as static.
                    NLPackageFactory.setup(dstSystem, nlPackage.dstDevice, nlPackage.dstPort, nlPackage.system, nlPackage.device, nlPackage.port);
                    fireOnAuthorized();
                    state = State.IDLE;
                }
                break;

            case 0x0002:                                                // Device info request
                sendPackage(NLPackageFactory.createDeviceInfo(true));
                break;

            case 0x0006:                                                // Channel on
                final Integer portCodeOn = ModelsHelper.createPortCode(nlPackage.port, nlPackage.channel);
                fireChannelChangedEvent(portCodeOn, true);
                break;

            case 0x0007:                                                // Channel off
                final Integer portCodeOff = ModelsHelper.createPortCode(nlPackage.port, nlPackage.channel);
                fireChannelChangedEvent(portCodeOff, false);
                break;

            case 0x000A:                                                // Level value
                final Integer portCode = ModelsHelper.createPortCode(nlPackage.port, nlPackage.level);
                fireLevelChangedEvent(portCode, nlPackage.levelValue);
                break;

            case 0x000C:                                                // Command string
                fireOnCommandArrivedEvent(nlPackage.command, nlPackage.port);
                break;

            case 0x0097:                                                // Master IP and MAC
                final byte[] addressArray = nlPackage.masterIpv4Address;
                stringBuilder.setLength(0);
                // Masking with 0xFF turns the signed byte into 0..255, so (byte) 0xC0, which Java
                // holds as -64, prints as 192.
                stringBuilder.append(addressArray[0] & 0xFF)
                        .append('.').append(addressArray[1] & 0xFF)
                        .append('.').append(addressArray[2] & 0xFF)
                        .append('.').append(addressArray[3] & 0xFF);
                masterIpAddress = stringBuilder.toString();

                stringBuilder.setLength(0);
                // Each MAC byte becomes two lowercase hex digits with no separators; a byte
                // holding -1 prints as ff.
                for (byte b : nlPackage.masterMacAddress) {
                    stringBuilder.append(String.format("%02x", b));
                }

                isMasterInfoReceived = true;
                masterMac = stringBuilder.toString();
                fireOnMasterInfoReceived(masterMac);
                // Completes a dynamic authorization that was waiting in AUTHORIZING for this
                // master info.
                if (state == State.AUTHORIZING) {
                    fireOnAuthorized();
                    state = State.IDLE;
                }
                break;

            case 0x0204:                                                // File operations
                handleFileOperations(nlPackage);
                break;

            case 0x020D:                                                // IP address request
                sendPackage(NLPackageFactory.createIpAddress(deviceIpAddress));
                break;

            case 0x020F:
            case 0x0211:                                                // Time and date
                fireOnTimeArrivedEvent(nlPackage.month, nlPackage.monthDay, nlPackage.year,
                        nlPackage.hours, nlPackage.minutes, nlPackage.seconds, nlPackage.weekDay);
                break;

            case 0x0501:                                                // Ping
                // Every ping is answered. The LED state is taken from it only under static
                // authorization in IDLE.
                sendPackage(NLPackageFactory.createPingResponse());
                if (useStaticAuthorization.get() && state == State.IDLE) {
                    setLedStatus(nlPackage.led);
                }
                break;

            case 0x0502:                                                // Blink
                if (useStaticAuthorization.get()) {
                    if (state == State.IDLE) {
                        setLedStatus(nlPackage.led);
                    }
                }
                // For example, if the last non-blink package arrived 16 s ago, 16000 exceeds
                // 15000. The method returns false and run() tears the session down and reconnects.
                if (System.currentTimeMillis() - lastNonBlinkCmdTime > CONNECTION_TIMEOUT_SO) {
                    Logger.i("Reconnecting due to blink timeout");
                    setLedStatus(false);
                    return false;
                }
                break;

            case 0x0503:                                                // Device id assigned (dynamic connection)
                // Dynamic assignment. If master info came first, authorization finishes here;
                // otherwise state waits in AUTHORIZING until 0x0097.
                if (state == State.UNAUTHORISED) {
                    Logger.i("Dynamic connection established");
                    NLPackageFactory.setup(nlPackage.system, nlPackage.device);
                    sendPackage(NLPackageFactory.createDeviceInfo(false));
                    if (isMasterInfoReceived) {
                        fireOnAuthorized();
                        state = State.IDLE;
                    } else {
                        state = State.AUTHORIZING;
                    }
                }
                break;

            case 0x0701:                                                // Encryption key exchange
                // With credentials missing, the user is only notified by a toast. The key setup
                // below is still attempted.
                if (arcUser == null || arcPassword == null) {
                    Application.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            ToastMaker.construct(R.string.connection_encrypted, ToastMaker.ToastType.INFORMATION,
                                    ToastMaker.ToastDuration.SHORT).show();
                        }
                    });
                }
                final byte[] encArray = nlPackage.encArray;
                try {
                    // Any exception from the key setup returns false, which ends the session.
                    Bar.arcSetKey(encArray, arcUser.getBytes(), arcPassword.getBytes());
                } catch (Exception e) {
                    Logger.d("Authorization failed");
                    return false;
                }
                // The reply is built from the same encArray that was just used for the key setup.
                sendPackage(NLPackageFactory.create0702(encArray));
                break;

            case 0x0703:                                                // Encryption mode changed
                // This flag decides from now on whether sendPackage encrypts. An unauthorised
                // session then starts static authorization whichever mode was chosen.
                isEncrypted = nlPackage.isEncrypted;
                if (isEncrypted) {
                    Bar.arcInitKey();
                } else {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastMaker.construct(R.string.connection_encrypted, ToastMaker.ToastType.INFORMATION,
                                    ToastMaker.ToastDuration.SHORT).show();
                        }
                    });
                }
                if (state == State.UNAUTHORISED) {
                    authorize(true);
                }
                break;

            default:
                break;
        }
        return result;
    }

    private void handleFileOperations(NLPackage nlPackage) {
        // Only directory function 258 and file functions 261, 3, 1 and 4 are acted on; everything
        // else is ignored.
        switch (nlPackage.fileType) {
            case 0:                                                     // Directory
                switch (nlPackage.dirFunction) {
                    case 258:                                           // Directory listing entry
                        if (isWaitingInfo) {
                            final String path = nlPackage.dirPath;
                            final byte day = nlPackage.dirDay;
                            final byte month = nlPackage.dirMonth;
                            final byte hour = nlPackage.dirHour;
                            final byte minute = nlPackage.dirMinute;
                            final byte second = nlPackage.dirSecond;
                            final int year = nlPackage.dirYear;
                            final Calendar calendar = Calendar.getInstance();
                            // clear() zeroes the milliseconds and other fields, so the date
                            // depends only on the values set. The month is shifted because
                            // Calendar counts months from 0.
                            calendar.clear();
                            // Year, Month, Day, Hour, Minute, Second
                            calendar.set(year, month - 1, day, hour, minute, second);
                            final Date date = calendar.getTime();

                            // Matches by suffix, so an entry path such as dir/a.xml matches
                            // fileName a.xml. If several entries match, the last one wins.
                            if (path.endsWith(fileName)) {
                                fileExists = true;
                                fileModTime = date;
                                fileExactSize = nlPackage.dirSize;
                            }

                            // The result is reported once, when the entry number equals the total;
                            // for a total of 3, entry 3 fires the event.
                            if (nlPackage.dirTotalEntries == nlPackage.dirEntryNumber) {
                                isWaitingInfo = false;
                                fireOnFileInfoReceived(fileName, fileExists, fileModTime, fileExactSize);
                            }
                        }
                        break;
                }
                break;
            case 4:                                                     // File
                switch (nlPackage.fileFunction) {
                    case 261:                                           // Transmit info
                        handleTransmitInfo(nlPackage);
                        break;
                    case 3:                                             // Data chunk
                        handleDataChunk(nlPackage);
                        break;
                    case 1:                                             // Transfer refused
                        state = State.IDLE;
                        fireOnFileTransferAborted(fileName, FileNakReason.parse(nlPackage.fileError));
                        // A refused transfer deletes whatever partial file exists on disk.
                        if (bufferFile != null && bufferFile.exists()) {
                            final boolean result = bufferFile.delete();
                            Logger.d("Uncompleted file %s deleted %s", bufferFile.getAbsoluteFile(), result);
                        }
                        break;
                    case 4:                                             // End of transfer
                        state = State.IDLE;
                        Logger.d("File received");
                        // The file stream is closed before the acknowledgement goes out and the
                        // path is reported to the listener.
                        closeDownloadFileStream();
                        sendPackage(NLPackageFactory.eotrFile());
                        fireOnFileReceivedEvent(bufferFile.getAbsolutePath());
                        break;
                }
                break;
        }
    }

    private void flush(final byte[] bytes) {
        // Clears per-session authorization and encryption state, so every new socket starts
        // unauthorised and unencrypted.
        state = State.UNAUTHORISED;

        masterMac = null;
        isMasterInfoReceived = false;
        isEncrypted = false;
        dstSystem = 0;
        NLPackageFactory.reset(bytes, deviceId);
    }

    public void authorize(boolean useStaticAuthorization) {
        // Static mode sends device info and expects 0x0001 back. Dynamic mode sends a device id
        // request and expects 0x0503.
        this.useStaticAuthorization.set(useStaticAuthorization);
        if (this.useStaticAuthorization.get()) {
            sendPackage(NLPackageFactory.createDeviceInfo(true));
        } else {
            sendPackage(NLPackageFactory.createDeviceIdRequest());
        }
    }

    private void handleTransmitInfo(final NLPackage nlPackage) {
        // Only IDLE accepts a new transfer. UPLOADING and DOWNLOADING refuse as busy, and the
        // remaining states send no reply.
        switch (state) {
            case IDLE:
                // Here fileSize is the size of the whole announced file, checked against free disk
                // space before anything is created.
                if (nlPackage.fileSize > Application.getFreeDiskSpace()) {
                    sendPackage(NLPackageFactory.nakFile(FileNakReason.INSUFFICIENT_MEMORY));
                    fireOnFileTransferAborted(fileName, FileNakReason.INSUFFICIENT_MEMORY);
                } else {
                    if (downloadDir != null) {
                        bufferFile = new File(downloadDir, fileName);
                        try {
                            // A 2048-byte buffer sits in front of the file, so chunks reach disk
                            // in larger writes. It is flushed in closeDownloadFileStream.
                            fileOutputStream = new BufferedOutputStream(new FileOutputStream(bufferFile), 2048);
                        } catch (FileNotFoundException ignore) {
                            Logger.w(ignore);
                            fileOutputStream = null;
                            bufferFile = null;
                        }

                        if (fileOutputStream != null) {
                            Logger.d("Begin transfer");
                            sendPackage(NLPackageFactory.fileTransmitResponse());
                            state = State.DOWNLOADING;
                            // expectedSize and the reset counter give the percentage for each
                            // acknowledged chunk.
                            expectedSize = nlPackage.fileSize;
                            downLoadedSize = 0;
                        } else {
                            sendPackage(NLPackageFactory.nakFile(FileNakReason.ERROR_OPENING_FILE));
                            fireOnFileTransferAborted(fileName, FileNakReason.ERROR_OPENING_FILE);
                        }

                    } else {
                        sendPackage(NLPackageFactory.nakFile(FileNakReason.ERROR_OPENING_FILE));
                        fireOnFileTransferAborted(fileName, FileNakReason.ERROR_OPENING_FILE);
                    }
                }

                break;
            case UPLOADING:
                sendPackage(NLPackageFactory.nakFile(FileNakReason.BUSY_UPLOADING));
                break;
            case DOWNLOADING:
                sendPackage(NLPackageFactory.nakFile(FileNakReason.BUSY_DOWNLOADING));
                break;
        }
    }

    private void closeDownloadFileStream() {
        // The stream is closed in finally even if flush fails. Nulling the field afterwards makes
        // a second call do nothing.
        if (fileOutputStream != null) {
            try {
                fileOutputStream.flush();
            } catch (IOException ignore) {
                Logger.w(ignore);
            } finally {
                try {
                    fileOutputStream.close();
                } catch (IOException ignore) {
                    Logger.w(ignore);
                }
            }
            fileOutputStream = null;
        }
    }

    private void handleDataChunk(final NLPackage nlPackage) {
        switch (state) {
            case DOWNLOADING:
                // In a data chunk, fileSize is the chunk length. A payload shorter than that ends
                // the download with UNKNOWN.
                if (nlPackage.fileData.length >= nlPackage.fileSize) {
                    assert fileOutputStream != null;
                    boolean saved;
                    try {
                        fileOutputStream.write(nlPackage.fileData, 0, nlPackage.fileSize);
                        saved = true;
                    } catch (IOException ignore) {
                        Logger.w(ignore);
                        saved = false;
                    }

                    if (saved) {
                        downLoadedSize += nlPackage.fileSize;
                        sendPackage(NLPackageFactory.ackFile());
                        // 100L keeps the product in long arithmetic for large files; for example
                        // 500 of 2000 bytes gives 100 * 500 / 2000 = 25.
                        fireFileTransferProgress(fileName, (int) (100L * downLoadedSize / expectedSize));
                    } else {
                        closeDownloadFileStream();
                        sendPackage(NLPackageFactory.nakFile(FileNakReason.WRITE_ERROR_ABORT));
                        fireOnFileTransferAborted(fileName, FileNakReason.WRITE_ERROR_ABORT);
                        state = State.IDLE;
                    }

                } else {
                    closeDownloadFileStream();
                    sendPackage(NLPackageFactory.nakFile(FileNakReason.UNKNOWN));
                    fireOnFileTransferAborted(fileName, FileNakReason.UNKNOWN);
                    state = State.IDLE;
                }
                break;
            // cancelTransfer sets this state; the refusal is only sent when the next chunk
            // arrives. Chunks in other states are ignored.
            case ABORT_TRANSFER:
                sendPackage(NLPackageFactory.nakFile(FileNakReason.CANCEL_ABORT));
                closeDownloadFileStream();
                state = State.IDLE;
                fireOnFileTransferAborted(fileName, FileNakReason.CANCEL_ABORT);
                break;
        }
    }

    /**
     * Sends the port, level and channel configuration of the project.
     */
    public void sendConfigurations(final Tp4Project tp4Project) {
        // A single port needs no count package. Port numbers below 1 are skipped in the loop
        // below.
        if (tp4Project.portCount > 1) {
            sendPackage(NLPackageFactory.createPortCount(tp4Project.portCount));
        }
        // Send port parameters
        // send max string length
        sendPackage(NLPackageFactory.createStringSize((short) 0));
        // send max command length
        sendPackage(NLPackageFactory.createCommandSize((short) 0));
        final TreeMap<Short, ArrayList<BaseModel>> portsTree = tp4Project.portTree;
        for (Short port : portsTree.keySet()) {
            if (port >= 1) {
                sendLevels(port, tp4Project);
                // Now count max number of channels and send them for output
                int maxChannel = 0;
                final ArrayList<BaseModel> models = portsTree.get(port);
                for (BaseModel model : models) {
                    if (model.hasChannel()) {
                        final int channelCode = model.getChannelCode();
                        if (channelCode > maxChannel) {
                            maxChannel = channelCode;
                        }
                    }
                }
                // An output channel count is sent only for channels above 255. For channel codes
                // 10 and 300 on a port, 300 is sent; with a maximum of 200 nothing is.
                if (maxChannel > 255) {
                    // Send max output channel number
                    sendPackage(NLPackageFactory.createOutputChannelCount(port, (short)maxChannel));
                }
            }
        }

        // End of configurations
        sendPackage(NLPackageFactory.createParametricInfoEOT());
        // The configuration ends with the EOT marker and is followed by a time and date request.
        sendPackage(NLPackageFactory.commandRequestCurrentTimeDate());
    }

    public void sendStartUpString(final Tp4Project tp4Project) {
        // Only sending it if one exists
        final String startupString = tp4Project.startupString;
        // A null or empty startup string sends nothing.
        if (startupString != null && startupString.length() > 0) {
            sendPackage(NLPackageFactory.createString(PortCodeConstants.DEFAULT_PORT, startupString));
        }
    }

    /**
     * The format of this command is "G4WC-"device name",IP address,5900,0" (where the IP address lists the local device's current IP address).
     */
    public void sendCommandG4WC() {
        // G4WC-"devname",IP,port,multicast
        @NonNls final String sCmd = "G4WC-\"" + getDeviceName() + "\"," + deviceIpAddress + ",5900,0";
        // The G4WC command always goes out on port 1 and carries the local address recorded when
        // the socket connected.
        sendPackage(NLPackageFactory.createCommand((short) 1, sCmd));
    }

    private void sendLevels(final short port, final Tp4Project tp4Project) {
        // Ports without any levels send nothing. The set is sorted, so last() is the highest level
        // id, which goes first as the level count.
        final TreeSet<Short> levels = tp4Project.portLevels.get(port);
        if (levels != null) {
            final Short lastElement = levels.last();
            if (lastElement != null) {
                // Send the max level ID first
                sendPackage(NLPackageFactory.createLevelCount(port, lastElement));
                for (Short level : levels) {
                    sendPackage(NLPackageFactory.createLevelSize(port, level));
                }
            }
        }
    }

    /*= ==============================================================================================================
     | Getters / setters
     ================================================================================================================*/

    public boolean setArc(String user, String password) {
        // Both values are compared before being overwritten, and the result is true if either one
        // differs.
        final boolean result = !ModelsHelper.areEqual(arcUser, user) || !ModelsHelper.areEqual(arcPassword, password);
        arcUser = user;
        arcPassword = password;
        return result;
    }

    public void cancelTransfer() {
        // Only an active download can be cancelled. The partial file is deleted at once, but the
        // refusal to the master waits for the next chunk in handleDataChunk.
        if (state == State.DOWNLOADING) {
            state = State.ABORT_TRANSFER;
            final boolean result = bufferFile.delete();
            Logger.d("Uncompleted file %s deleted %s", bufferFile.getAbsoluteFile(), result);
        }
    }

    //==================================================================================================================
    // Private static entities
    //==================================================================================================================

    private enum State {
        /**
         * UNAUTHORISED moves to IDLE through 0x0001, through 0x0503, or through AUTHORIZING and
         * then 0x0097. IDLE moves to DOWNLOADING when a transfer is accepted, and to
         * ABORT_TRANSFER through cancelTransfer. A finished, refused or failed transfer returns to
         * IDLE.
         */
        UNAUTHORISED, IDLE, DOWNLOADING, UPLOADING, ABORT_TRANSFER, AUTHORIZING
    }
}
