/*
 * Runs a TCP server on its own thread that serves one client connection at a time. The first
 * 4-byte integer of each accepted connection selects a search, progress, manifest or data request,
 * and each is answered in binary. A manifest exchange can end in a file transfer: the connection's
 * input stream is handed to TasksFragment.unpackFrom on the main handler, and the worker stops
 * reading it. The ProgressiveTask callbacks then move fileTransferState to done or failed, and the
 * worker either sends a finish notification or closes the socket. An outer loop rebinds the server
 * socket after restart changes the port or binding fails, and stop ends both loops.
 */
package com.weltero.tpcontrol.net.tptransfer.socket;

import android.os.SystemClock;
import android.widget.Toast;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.fragments.TasksFragment;
import com.weltero.tpcontrol.net.Bar;
import com.weltero.tpcontrol.net.tptransfer.answers.AnswerManifestID;
import com.weltero.tpcontrol.net.tptransfer.answers.AnswerProgressID;
import com.weltero.tpcontrol.net.tptransfer.answers.AnswerSearchV1;
import com.weltero.tpcontrol.net.tptransfer.util.TransferFactory;
import com.weltero.tpcontrol.prefs.Preferences;
import com.weltero.tpcontrol.tasks.ProgressiveTask;
import com.weltero.tpcontrol.utils.Logger;
import com.weltero.tpcontrol.view.ToastMaker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class TCPSocketServer implements Runnable, ProgressiveTask.UpdateCallBack{
    /**
     * This static flag makes the new-version toast appear at most once. It is shared by all
     * instances and reset by the constructor.
     */
    private static boolean versionNotified = false;

    /**
     * These are the packet-type values carried inside a data request, read after its size field.
     */
    private static final int PACKAGE_DATA_DA = 529;
    private static final int PACKAGE_DATA_UN = 508;
    public static final int PACKAGE_DATA_RESTORE = 513;
    private static final int PACKAGE_DATA_TR = 511;
    private static final int PACKAGE_DATA_BL = 512;
    private static final int PACKAGE_DATA_EL = 3;
    private static final int PACKAGE_DATA_ET = 4;
    private static final int PACKAGE_DATA_TPT = 5;
    private static final int PACKAGE_DATA_TP4NAME = 6;
    private static final int PACKAGE_DATA_PROFILE = 9;
    private static final int PACKAGE_DATA_GETTYPE = 100;
    private static final int PACKAGE_DATA_SETTYPE = 101;

    /**
     * These are request ids, read as the first 4-byte integer of a connection or of a follow-up
     * message.
     */
    private static final int searchID=45558712;
    private static final int sizeTp4FileID = 653710;
    private static final int dataRequestID = 653711;
    private static final int ProgressRequestID=431288832;
    private static final int manifestRequestID=921342123;
    private static final int finishedNotificationID = 32178238;
    private static final String DEFAULT_FILE_NAME = "file.tp4";

    /**
     * This 10000 ms value serves both as the client read timeout and as the pause before the
     * server socket is rebound.
     */
    public static final int RETRY_PERIOD = (int) TimeUnit.SECONDS.toMillis(10);
    /**
     * This name is set by a TP4NAME packet and passed to unpackFrom. It persists across
     * connections until another TP4NAME packet changes it.
     */
    private String fileName = DEFAULT_FILE_NAME;
    private int socketPort;
    private InputStream in;
    private OutputStream out;
    private TasksFragment tasksFragment;
    /**
     * isRunning controls the inner loop, which serves one bound server socket; restart clears it
     * to force a rebind. isAlive controls the outer loop and is cleared only by destroy.
     */
    private AtomicBoolean isRunning = new AtomicBoolean(true);
    private AtomicBoolean isAlive = new AtomicBoolean(true);
    private ServerSocket serverSocket = null;
    private Socket socket = null;
    /**
     * This state is written both by the worker thread and by the task callbacks through
     * finishDownload. It cycles from NONE to DOWNLOADING, then to DONE or FAILED, then back to
     * NONE.
     */
    private AtomicInteger fileTransferState = new AtomicInteger(FILE_TRANSFER_STATE_NONE);
    private static final int FILE_TRANSFER_STATE_NONE = 0;
    private static final int FILE_TRANSFER_STATE_DOWNLOADING = 1;
    private static final int FILE_TRANSFER_STATE_DONE = 2;
    private static final int FILE_TRANSFER_STATE_FAILED = 3;
    private Thread thread;

    /**
     * Resets the static flag so that a new server instance can notify about a new version again.
     */
    public TCPSocketServer() {
        versionNotified = false;
    }

    public static void tptNewVersion(final int buildNumber){
        if(buildNumber != 0 && !versionNotified){
            versionNotified = true;
            try {
                String version = buildNumber == 8 ? "" : "(" + (0xFF & buildNumber) + "." + (0xFF & (buildNumber >> 8))
                        + "." + (0xFF & (buildNumber >> 16)) + "." + (buildNumber >> 24) + ")";
                final String message = Application.getContext().getResources().getString(R.string.tpt_new_version, version);
                Application.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        ToastMaker.construct(message, ToastMaker.ToastType.INFORMATION, Toast.LENGTH_LONG).show();
                    }
                });
            }catch (Exception e){
                versionNotified = false;
            }
        }
    }

    /**
     * Returns true only for RESTORE, BL and DA.
     */
    public static boolean forceParam(int param) {
        return param == PACKAGE_DATA_RESTORE ||
            param == PACKAGE_DATA_BL ||
            param == PACKAGE_DATA_DA;
    }

    @Override
    public void run() {
        while (isAlive.get()) {
            isRunning.set(true);
            try {
                // A 1-second accept timeout makes the inner loop wake regularly to check isRunning
                // and fileTransferState. If binding fails, the inner loop is skipped and the outer
                // loop waits before retrying.
                serverSocket = new ServerSocket(socketPort);
                serverSocket.setSoTimeout(1000);
            } catch (IOException | IllegalArgumentException ex) {
                Logger.d(ex.toString());
                isRunning.set(false);
            }
          // This holds the request id handled in the current iteration. It stays 0 while
          // downloading, so no request is read then.
          int packetData = 0;

            byte[] readerBytes = null;
        while (isRunning.get()) {
            try {
                switch (fileTransferState.get()) {
                    case FILE_TRANSFER_STATE_NONE:
                            // If no client arrives within 1 second, accept throws
                            // SocketTimeoutException; that is caught below and the loop simply
                            // repeats.
                            final Socket accepted = serverSocket.accept();
                            // Any previous client socket is closed when a new one is accepted, so
                            // only one connection is served.
                            if (socket != null) {
                                try {socket.close();} catch (IOException e1) {}
                            }
                            socket = accepted;
                            socket.setSoTimeout(RETRY_PERIOD);
                            in = socket.getInputStream();
                            out = socket.getOutputStream();
                            // This 4-byte scratch array is reused for every integer read on this
                            // connection.
                            readerBytes = new byte[4];
                            read(in, readerBytes, 0, readerBytes.length);
                            packetData = TransferFactory.byteToInt(readerBytes);
                        break;
                    case FILE_TRANSFER_STATE_DOWNLOADING:
                        // While the unpack task owns the input stream, the worker reads nothing
                        // from it and only keeps polling the state.
                        packetData = 0;
                        break;
                    case FILE_TRANSFER_STATE_DONE:
                        // On success, the worker sends an 8-byte notice (finishedNotificationID
                        // followed by four zero bytes), skips one incoming byte, and closes the
                        // connection.
                        fileTransferState.set(FILE_TRANSFER_STATE_NONE);
                        readerBytes = TransferFactory.makeByte4FromInt(finishedNotificationID);
                        final byte[] finishNotification = {readerBytes[0], readerBytes[1], readerBytes[2], readerBytes[3], 0, 0, 0, 0};
                        out.write(finishNotification);
                        in.skip(1L);
                        socket.close();
                        break;
                    case FILE_TRANSFER_STATE_FAILED:
                        // On failure, the connection is closed without any notice.
                        fileTransferState.set(FILE_TRANSFER_STATE_NONE);
                        socket.close();
                        break;
                    default:
                }


                switch (packetData) {
                    // A data request is laid out as id, total size and type, followed by
                    // packet_size - 12 payload bytes, because the size counts the 12 header bytes.
                    // For example, a size of 20 means an 8-byte payload.
                    case dataRequestID:
                        read(in, readerBytes, 0, readerBytes.length);
                        final int packet_size = TransferFactory.byteToInt(readerBytes);
                        read(in, readerBytes, 0, readerBytes.length);
                        int packet_type = TransferFactory.byteToInt(readerBytes);
                        switch (packet_type) {
                            case PACKAGE_DATA_EL:
                                byte[] licence = new byte[packet_size-4*3];
                                read(in, licence, 0, licence.length);
                                Bar.setScname(licence);
                                break;
                            case PACKAGE_DATA_ET:
                                byte[] name = new byte[packet_size - 4 * 3];
                                read(in, name, 0, name.length);
                                Bar.setET(name);
                                break;
                            case PACKAGE_DATA_TPT:
                                if (!versionNotified) {
                                    byte[] version = new byte[packet_size - 4 * 3];
                                    read(in, version, 0, version.length);
                                    // The payload is decoded by byteToInt as the build number.
                                    tptNewVersion(TransferFactory.byteToInt(version));
                                }
                                break;
                            case PACKAGE_DATA_TP4NAME:
                                // A size of exactly 12 carries no name, so the default file name
                                // is restored.
                                if (packet_size > 12) {
                                    final byte[] tp4NameBytes = new byte[packet_size - 4 * 3];
                                    read(in, tp4NameBytes, 0, tp4NameBytes.length);
                                    fileName = new String(tp4NameBytes);
                                } else {
                                    fileName = DEFAULT_FILE_NAME;
                                }
                                break;
                            case PACKAGE_DATA_PROFILE:
                                // A profile payload is stored. When there is no payload, the
                                // current profile XML is sent back under type PROFILE + 1. The
                                // reply's size field covers the whole reply, so 100 bytes of XML
                                // give 112.
                                if(packet_size > 12) {
                                    final byte[] profileData = new byte[packet_size - 4 * 3];
                                    read(in, profileData, 0, profileData.length);
                                    Application.getPreferences().setProfile(new String(profileData));
                                }else{
                                    final String profileXml = Application.getProfileXml();
                                    if (profileXml != null) {
                                        byte[] profileBytes = profileXml.getBytes();
                                        final int profileDataPos = 12;
                                        int profileDataLen = profileDataPos + profileBytes.length;
                                        byte[] aprof = new byte[profileDataLen];
                                        int dpos = 0;
                                        System.arraycopy(TransferFactory.makeByte4FromInt(dataRequestID), 0, aprof, dpos, 4);
                                        dpos+=4;
                                        System.arraycopy(TransferFactory.makeByte4FromInt(aprof.length), 0, aprof, dpos, 4);
                                        dpos+=4;
                                        System.arraycopy(TransferFactory.makeByte4FromInt(PACKAGE_DATA_PROFILE + 1), 0, aprof, dpos, 4);
                                        dpos+=4;
                                        System.arraycopy(profileBytes, 0, aprof, dpos, profileBytes.length);
                                        out.write(aprof);
                                    }
                                }
                                break;
                            // Replies with the profile XML under the SETTYPE type, framed like the
                            // profile reply.
                            case PACKAGE_DATA_GETTYPE: {
                                final String profileXml = Application.getProfileXml();
                                byte[] profileBytes = profileXml.getBytes();
                                final int profileDataPos = 12;
                                int profileDataLen = profileDataPos + profileBytes.length;
                                byte[] aprof = new byte[profileDataLen];
                                int dpos = 0;
                                System.arraycopy(TransferFactory.makeByte4FromInt(dataRequestID), 0, aprof, dpos, 4);
                                dpos += 4;
                                System.arraycopy(TransferFactory.makeByte4FromInt(aprof.length), 0, aprof, dpos, 4);
                                dpos += 4;
                                System.arraycopy(TransferFactory.makeByte4FromInt(PACKAGE_DATA_SETTYPE), 0, aprof, dpos, 4);
                                dpos += 4;
                                System.arraycopy(profileBytes, 0, aprof, dpos, profileBytes.length);
                                out.write(aprof);
                            }
                            break;
                            case PACKAGE_DATA_SETTYPE: {
                                // The payload holds uid in bytes 0 to 3 and the device type in
                                // bytes 8 to 11, so it needs at least 12 bytes (packet_size 24). A
                                // shorter payload throws, and that is caught by the generic
                                // handler. The preferences are updated on the main handler.
                                byte[] typeData = new byte[packet_size - 4 * 3];
                                read(in, typeData, 0, typeData.length);
                                if (packet_size < 4 * 3) break;

                                int uid = TransferFactory.byteToInt(new byte[]{
                                        typeData[0],
                                        typeData[1],
                                        typeData[2],
                                        typeData[3]
                                });
                                int devType = TransferFactory.byteToInt(new byte[]{
                                        typeData[4 * 2],
                                        typeData[4 * 2 + 1],
                                        typeData[4 * 2 + 2],
                                        typeData[4 * 2 + 3]
                                });

                                Application.getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Preferences prefs = Application.getPreferences();
                                        prefs.setUid(uid);
                                        prefs.setDeviceType(devType);
                                        Application.getDeviceInfo().update();
                                    }
                                });

                                break;
                            }
                            case PACKAGE_DATA_RESTORE:
                            case PACKAGE_DATA_BL:
                            case PACKAGE_DATA_TR:
                            case PACKAGE_DATA_UN:
                            case PACKAGE_DATA_DA:
                                // For all five types, the payload is drained so the stream stays
                                // aligned, then a wipe is posted to the main thread.
                                final byte[] skip = new byte[packet_size - 4 * 3];
                                read(in, skip, 0, skip.length);
                                Application.getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Application.getTasksFragment().processWipe(1);
                                    }
                                });
                                break;
                            default:
                                break;
                        }
                        break;
                    case searchID:
                        // One further 4-byte integer is read and discarded before the search reply
                        // is sent.
                        read(in, readerBytes, 0, readerBytes.length);
                        final AnswerSearchV1 answerSearchV1 = new AnswerSearchV1(socketPort);
                        final byte[] answer = answerSearchV1.getBytes();
                        out.write(answer);
                        break;
                    case ProgressRequestID:
                        final AnswerProgressID answerProgressID = new AnswerProgressID();
                        // The reply carries this connection's local address bytes; no more input
                        // is read for this request.
                        answerProgressID.setIp(socket.getLocalAddress().getAddress());
                        final byte[] answerProgress = answerProgressID.getBytes();
                        out.write(answerProgress);
                        break;
                    case manifestRequestID:
                        // The client gets a 16-byte reply with an empty manifest. The worker then
                        // reads two integers, and the second is the next request id.
                        final AnswerManifestID answerManifestID = new AnswerManifestID();
                        answerManifestID.setIsLicenseRequest(1);
                        answerManifestID.setIsManifestExists(1);
                        answerManifestID.setManifestContent(ByteBuffer.allocate(0));
                        final byte[] answerManifest = answerManifestID.getBytes();
                        out.write(answerManifest);
                        read(in, readerBytes, 0, readerBytes.length);

                        // If the client closes the connection here, the socket is closed and this
                        // request ends.
                        try{read(in, readerBytes, 0, readerBytes.length);}catch (IOException e){socket.close(); break;}
                        packetData = TransferFactory.byteToInt(readerBytes);
                        switch(packetData) {
                            case sizeTp4FileID:
                                // The state is set before the stream is handed over, so the next
                                // loop iteration stops reading from it.
                                fileTransferState.set(FILE_TRANSFER_STATE_DOWNLOADING);
                                read(in, readerBytes, 0, readerBytes.length);
                                final int sizeTp4 = TransferFactory.byteToInt(readerBytes);
                                // The integer after the file size is read only to consume it.
                                read(in, readerBytes, 0, readerBytes.length);
                                TransferFactory.byteToInt(readerBytes);
                                final int finalSizeTp4 = sizeTp4;
                                if (tasksFragment != null) {
                                    // Removing the callback before adding it prevents a duplicate
                                    // registration. This ensures onFinish or onFailed reaches
                                    // finishDownload exactly once per registration. The socket
                                    // stays open until the state moves on.
                                    Application.getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            tasksFragment.removeProgressCallback(TCPSocketServer.this);
                                            tasksFragment.addProgressCallback(TCPSocketServer.this);
                                            tasksFragment.unpackFrom(fileName, in, finalSizeTp4);
                                            tasksFragment.hideSip();
                                        }
                                    });
                                } else {
                                    Logger.d("tasksFragment is NULL");
                                }
                                break;
                        }
                        break;
                }
            }catch(SocketTimeoutException e){
                //do nothing here, this does not mean that transfer failed
            }catch (BindException e){
                //do nothing here, this does not mean that transfer failed
            } catch (IOException e) {
                // An I/O error during a download cancels the task and returns to accepting; in
                // every case the client socket is closed.
                if(fileTransferState.get() == FILE_TRANSFER_STATE_DOWNLOADING){
                    fileTransferState.set(FILE_TRANSFER_STATE_NONE);//make sure this has to be set, if catched
                    if(tasksFragment != null){
                        tasksFragment.removeProgressCallback(this);
                        tasksFragment.cancelTask();
                    }
                }
                if(socket != null){
                    try {
                        socket.close();
                    } catch (IOException e1) {}
                }
            } catch (Exception e) {
                // Any other exception is only logged, and the connection is left as it is.
                Logger.w(e);
            }
        }
        // When the inner loop ends, everything is closed, the state is reset, and the worker waits
        // RETRY_PERIOD before the outer loop rebinds.
        try {
            if (socket != null) {
                try {socket.close();} catch (IOException e) {}
            }
            serverSocket.close();
        } catch (Exception e1) {
        }
        fileTransferState.set(FILE_TRANSFER_STATE_NONE);
        SystemClock.sleep(RETRY_PERIOD);
        }
    }

    /**
     * Keeps reading until exactly len bytes have arrived. End of stream throws IOException, and a
     * read timeout surfaces as SocketTimeoutException.
     */
    private void read(InputStream inputStream, byte[] dest, int off, int len) throws IOException {
        int read;
        int sum = 0;
        while(sum < len) {
            read = inputStream.read(dest, off + sum, len - sum);
            if(read < 0) {
                throw new IOException();
            }
            sum += read;
        }
    }

    /**
     * Clears both loop flags and closes the sockets, which also unblocks a pending accept or read
     * on the worker thread.
     */
    private void destroy() {
        isAlive.set(false);
        isRunning.set(false);
        try {
            if (socket != null) {
                try {socket.close();} catch (IOException e) {}
                in.close();
                out.close();
            }
        } catch (Exception e) {
        }
        try {
            if(serverSocket != null) {
                serverSocket.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The state changes only while downloading, so a late or repeated callback has no effect. This
     * runs on the task's thread, not the worker thread.
     */
    private void finishDownload(boolean isFailed) {
        if (fileTransferState.get() == FILE_TRANSFER_STATE_DOWNLOADING) {
            fileTransferState.set(isFailed ? FILE_TRANSFER_STATE_FAILED : FILE_TRANSFER_STATE_DONE);
        }
    }

    @Override
    public void onFailed() {
        finishDownload(true);
    }

    @Override
    public void onTaskStart() {

    }

    @Override
    public void onProgressUpdate(int percentage, String description, long elapsedTimeMillis) {
    }

    @Override
    public void onFinish() {
        finishDownload(false);
    }

    /**
     * Only the first call starts a thread. Later calls are ignored until stop clears the thread
     * reference.
     */
    public void start(int tptPort, TasksFragment tasksFragment) {
        if(thread == null) {
            this.tasksFragment = tasksFragment;
            socketPort = tptPort;
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Unregisters the progress callback and ends both loops without waiting for the thread.
     * Clearing the reference lets start launch a new thread.
     */
    public void stop() {
        if(tasksFragment != null) {
            tasksFragment.removeProgressCallback(this);
            tasksFragment = null;
        }
        if(thread != null) {
            destroy();
            thread = null;
        }
    }

    /**
     * Only a changed port has any effect. Clearing isRunning ends the inner loop, and after
     * RETRY_PERIOD the outer loop binds to the new port.
     */
    public void restart(int port) {
        if(socketPort != port) {
            socketPort = port;
            isRunning.set(false);
        }
    }
}
