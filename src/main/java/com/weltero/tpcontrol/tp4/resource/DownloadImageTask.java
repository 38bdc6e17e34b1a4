/*
 * Runs one background thread per resource that keeps opening an HTTP or FTP source and writes each
 * image it receives into a new file named by a timestamp. run() loops until cancel() sets the
 * flag. In each pass, reopenResourceStream() opens a stream and, the first time, picks a
 * RawDownloader or MjpegDownloader by content type. downloadChunk() then calls back into
 * onDataChunkDownloaded(), which writes the file, deletes it or publishes it. Each published file
 * goes to the ResultListener; for a non-MJPEG source with a positive refresh time, the thread then
 * sleeps that many seconds before the next fetch. A failed open makes the loop wait ten seconds
 * and try again.
 */
package com.weltero.tpcontrol.tp4.resource;

import android.net.Uri;
import android.text.TextUtils;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.tp4.manager.FileManager;
import com.weltero.tpcontrol.tp4.model.info.Resource;
import com.weltero.tpcontrol.tp4.model.utils.ModelsHelper;
import com.weltero.tpcontrol.utils.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

final class DownloadImageTask implements Runnable, ImageDownloader.DownloadChunkListener {

    private String url;
    private String httpAuth;
    private Thread thread;
    private final ResultListener resultListener;
    private final FileManager fileManager;
    private String type;
    /**
     * Scratch buffer used only to copy the bundled too-large placeholder in 1024-byte reads.
     */
    private final byte[] innerBuffer = new byte[1024];
    private FTPClient ftp = null;
    private boolean isFtp = false;
    private File dynamicImageFile;
    private ImageDownloader downloader = null;
    private String fileName;
    public static final int MILLISECONDS_FACTOR = 1000;
    private int refreshTime;
    private FileOutputStream fileOutputStream = null;
    private InputStream inputStream = null;
    /**
     * Atomic because cancel() runs on other threads while the worker loop polls it; compareAndSet
     * in cancel() makes the interrupt happen at most once.
     */
    private AtomicBoolean isCancelled = new AtomicBoolean(false);
    public static final int defaultFtpPort = 21;
    private String resourceName;

    /**
     * Takes a snapshot of URL, auth, refresh time and name that hasChanged() compares against
     * later; isFtp is true for any protocol ModelsHelper does not report as HTTP. No thread runs
     * until start().
     */
    public DownloadImageTask(FileManager fileManager, Resource res, ResultListener resultListener) {
        this.fileManager = fileManager;
        this.resultListener = resultListener;

        this.url = ModelsHelper.getHttpUrl(res);
        this.httpAuth = ModelsHelper.getHttpAuth(res);
        this.refreshTime = res.refresh;
        this.resourceName = res.name;
        this.isFtp = !ModelsHelper.isHttpProtocol(res);
    }

    /**
     * Called from inside downloadChunk() on the worker thread. ERROR throws away the partial file;
     * for FTP it also cancels the whole task, so the run loop ends instead of retrying.
     * IMAGE_IS_LARGE replaces the image with the bundled placeholder.
     */
    @Override
    public void onDataChunkDownloaded(byte[] data, int size, State state) {

        // Passed through so fireNewImageAvailableEvent() never treats an MJPEG stream as a
        // one-shot fetch and never sleeps between its frames.
        final boolean isMjpegDownloader = downloader instanceof MjpegDownloader;
        switch (state) {
            case DOWNLOADING:
                saveChunkAndSwap(data, size, false, isMjpegDownloader);
                break;
            case DONE:
                saveChunkAndSwap(data, size, true, isMjpegDownloader);
                break;
            case ERROR:
                closeFileStream();
                closeStream();
                if (dynamicImageFile != null) {
                    dynamicImageFile.delete();
                }
                if (isFtp) {
                    cancel();
                }
                break;
            case IMAGE_IS_LARGE:
                saveAsTooLargeAndSwap(isMjpegDownloader);
                break;
        }
    }

    /**
     * Opens a new file on the first chunk of each image, so every frame lands in its own file. For
     * example, a 65536-byte chunk followed by a 1200-byte DONE chunk yields a 66736-byte file that
     * is then published. If the file cannot be opened, the chunk is dropped without effect.
     */
    private void saveChunkAndSwap(byte[] data, int size, boolean isFinish, boolean isMjpegDownloader) {
        if ((fileOutputStream != null || openFileStream())) {
            boolean writeSuccess = true;
            if (size != 0) {
                try {
                    fileOutputStream.write(data, 0, size);
                } catch (IOException e) {
                    Logger.d(e);
                    writeSuccess = false;
                }
            } else if (!isFinish) {
                writeSuccess = false;
            }
            if (writeSuccess) {
                if (isFinish) {
                    closeFileStream();
                    closeStream();
                    fireNewImageAvailableEvent(isMjpegDownloader);
                }
            } else {
                closeFileStream();
                closeStream();
                if (dynamicImageFile != null) {
                    dynamicImageFile.delete();
                }
            }
        }
    }

    /**
     * Discards any partially written file, writes the bundled placeholder into a fresh file and
     * publishes that as the image.
     */
    private void saveAsTooLargeAndSwap(boolean isMjpegDownloader) {
        if (fileOutputStream != null) {
            closeFileStream();
            if (dynamicImageFile != null) {
                dynamicImageFile.delete();
            }
        }
        if (openFileStream()) {
            boolean writeSuccess = true;
            InputStream is = null;
            try {
                is = Application.getContext().getResources().openRawResource(R.raw.toolargeimage);
            } catch (Exception e) {
                Logger.d(e.toString());
            }
            if (is != null) {
                try {
                    int readInt;
                    while ((readInt = is.read(innerBuffer)) != -1) {
                        fileOutputStream.write(innerBuffer, 0, readInt);
                    }
                } catch (IOException e) {
                    Logger.w(e);
                    writeSuccess = false;
                } finally {
                    try {
                        is.close();
                    } catch (IOException e) {
                        Logger.w(e);
                    }
                }
            } else {
                writeSuccess = false;
            }
            // Closed here before either branch; the second closeFileStream() inside
            // fireNewImageAvailableEvent() then returns true because the field is already null.
            closeFileStream();
            if (writeSuccess) {
                fireNewImageAvailableEvent(isMjpegDownloader);
            } else {
                if (dynamicImageFile != null) {
                    dynamicImageFile.delete();
                }
            }
        }
    }

    @Override
    public void run() {
        while (!isCancelled.get()) {
            // The 10 s wait is cut short when cancel() interrupts the thread. Thread.interrupted()
            // clears the flag so later sleeps are not cut short, and the loop condition then sees
            // the cancel.
            if (!reopenResourceStream()) {
                try {
                    Thread.sleep(10000L);
                } catch (InterruptedException e) {
                    Thread.interrupted();
                }
                continue;
            }
            if (downloader != null) {
                downloader.downloadChunk();
            }
        }
        // Cleanup after cancel. A file that was already published had dynamicImageFile set to
        // null, so only an unfinished file is deleted here.
        closeStream();
        closeFileStream();
        if (dynamicImageFile != null) {
            dynamicImageFile.delete();
        }
        ftp = null;
    }

    /**
     * Before start() the thread is null, so only the flag is set, and start() will then refuse to
     * run.
     */
    public void cancel() {
        if (isCancelled.compareAndSet(false, true) && thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    /**
     * The file name is the current millisecond count as a decimal string. On failure
     * dynamicImageFile is set to null so that no later cleanup tries to delete it.
     */
    private boolean openFileStream() {
        boolean isSuccess = true;
        fileName = Long.toString(System.currentTimeMillis());
        try {
            dynamicImageFile = fileManager.getDynamicImageFile(fileName);
            fileOutputStream = new FileOutputStream(dynamicImageFile);
        } catch (FileNotFoundException e) {
            Logger.d(e);
            isSuccess = false;
            dynamicImageFile = null;
        }
        return isSuccess;
    }

    /**
     * Compares the URL ignoring case, the auth value exactly and the refresh time, treating null
     * and non-null as different. It also stores the new values, so a second call with the same
     * resource returns false.
     */
    public boolean hasChanged(Resource res) {
        String actUrl = ModelsHelper.getHttpUrl(res);
        String actHttpAuth = ModelsHelper.getHttpAuth(res);
        boolean isUrlChanged = (actUrl != null && !actUrl.equalsIgnoreCase(url)) || (actUrl == null && url != null);
        boolean isAuthChanged = (actHttpAuth != null && !actHttpAuth.equals(httpAuth)) || (actHttpAuth == null && httpAuth != null);
        boolean isRefreshTimeChanged = refreshTime != res.refresh;
        url = actUrl;
        httpAuth = actHttpAuth;
        refreshTime = res.refresh;
        return isUrlChanged || isAuthChanged || isRefreshTimeChanged;
    }

    /**
     * Setting inputStream to null is what makes reopenResourceStream() reconnect; for FTP the
     * control connection is dropped as well.
     */
    private synchronized void closeStream() {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                Logger.d(e.toString());
            } finally {
                inputStream = null;
            }
        }
        if (isFtp) {
            ftpDisconnect();
        }
    }

    /**
     * Reuses one FTPClient across attempts and disconnects it first if it is still connected. Uses
     * port 21 when the URL has none and 5 s timeouts. Logs in anonymously with an empty password
     * unless credentials are present. Returns null on any failure.
     */
    private InputStream ftpInputStream(java.net.URL Url) throws IOException {
        InputStream istr = null;
        try {
            if (ftp == null) {
                ftp = new FTPClient();
            } else if (ftp.isConnected()) {
                ftp.disconnect();
            }
            int port = Url.getPort();
            if (port == -1) {
                port = defaultFtpPort;
            }
            ftp.setDataTimeout(5000);
            ftp.setConnectTimeout(5000);
            ftp.connect(Url.getHost(), port);
            String[] auxArray;
            String login = "anonymous";
            String password = "";
            // credentials given in the URL as login:password@host
            if (Url.getUserInfo() != null && Url.getUserInfo().indexOf(58) > -1) {
                // Turning '@' into ':' before splitting gives, for user:pw@host:2121, the parts
                // [user, pw, host, 2121]; only the first two are used, URI-decoded.
                auxArray = Url.getAuthority().replaceAll("@", ":").split(":");
                login = Uri.decode(auxArray[0]);
                password = Uri.decode(auxArray[1]);
            }
            ftp.login(login, password);
            int reply = ftp.getReplyCode();
            // Checks the reply to the login; passive mode makes the client open the data
            // connection itself.
            if (FTPReply.isPositiveCompletion(reply)) {
                ftp.enterLocalPassiveMode();
                // Binary file type, so image bytes are not altered in transfer.
                if (ftp.setFileType(FTP.BINARY_FILE_TYPE)) {
                    istr = ftp.retrieveFileStream(Url.getFile());
                }
                // With no stream, the session is ended so the next attempt starts from a fresh
                // connect.
                if (istr == null) {
                    ftp.logout();
                    ftp.disconnect();
                }
            } else {
                ftp.disconnect();
            }
        } catch (SocketException ex) {
            Logger.i(ex.toString());
        } catch (IOException ex) {
            Logger.i("%s %s", Url.getHost() + Url.getFile(), ex.toString());
        }
        return istr;
    }

    private void ftpDisconnect() {
        if (ftp != null) {
            try {
                if (ftp.isConnected()) {
                    ftp.disconnect();
                }
            } catch (IOException ex) {
                Logger.w(ex.toString());
            }
        }
    }

    /**
     * Acts only when no stream is open. It returns false for an empty URL or an open failure,
     * which sends run() into its 10 s wait. For HTTP, the stored auth value is sent as-is after
     * "Basic ", and the content type is read for attachDownloader().
     */
    private boolean reopenResourceStream() {
        boolean result = true;
        if (inputStream == null) {
            if (TextUtils.isEmpty(url)) {
                result = false;
            } else {
                URLConnection connection;
                if (isFtp) {
                    try {
                        inputStream = null;
                        inputStream = ftpInputStream(new URL(url));
                    } catch (Exception e) {
                        Logger.i(e.toString());
                        return false;
                    }
                    type = null;
                } else {
                    try {
                        connection = new URL(url).openConnection();
                    } catch (Exception e) {
                        Logger.e(e);
                        return false;
                    }
                    if (!TextUtils.isEmpty(httpAuth)) {
                        connection.setRequestProperty("Authorization", "Basic " + httpAuth);
                    }
                    connection.setReadTimeout(5000);
                    connection.setConnectTimeout(5000);
                    type = connection.getContentType();
                    try {
                        inputStream = connection.getInputStream();
                    } catch (Exception e) {
                        Logger.d("Failed to open stream for [%s] reason: %s", resourceName, e.toString());
                        return false;
                    }
                }
                // The parser is chosen on the first successful open only; later reconnects hand
                // the new stream to the same downloader. As a result, the raw or MJPEG choice
                // stays fixed for the life of the task.
                if (downloader == null) {
                    attachDownloader();
                    result = downloader != null;
                } else if (inputStream != null) {
                    downloader.updateSourceStream(inputStream);
                } else {
                    result = false;
                }
            }
        }
        return result;
    }

    private void attachDownloader() {
        if (downloader == null && inputStream != null) {
            // Any "multipart/" content type goes to MjpegDownloader; an unknown type, which is
            // always the case for FTP, goes to RawDownloader.
            if (type == null || !type.startsWith("multipart/")) {
                downloader = new RawDownloader(this, inputStream);
            } else {
                downloader = new MjpegDownloader(this, inputStream);
            }
        }
    }

    /**
     * Publishes only if the file closed cleanly and the task is not cancelled. Setting
     * dynamicImageFile to null hands the file to the listener so cleanup will not delete it.
     * isSingle is true for a non-MJPEG source with refresh 0. A refresh of 5 sleeps 5000 ms on the
     * worker thread before control returns to the downloader.
     */
    private void fireNewImageAvailableEvent(boolean isMjpeg) {
        if (closeFileStream() && !isCancelled.get()) {
            boolean isSingle = !isMjpeg && refreshTime == 0;
            dynamicImageFile = null;
            resultListener.onImageDownloadFinish(resourceName, fileName, isSingle);
            if (!isMjpeg && refreshTime > 0) {
                try {
                    Thread.sleep(refreshTime * MILLISECONDS_FACTOR);
                } catch (InterruptedException e) {
                    Thread.interrupted();
                }
            }
        }
    }

    /**
     * Returns true when nothing is open or the close succeeded; on an IOException the field keeps
     * its old stream.
     */
    private boolean closeFileStream() {
        if (fileOutputStream != null) {
            try {
                fileOutputStream.flush();
                fileOutputStream.close();
                fileOutputStream = null;
            } catch (IOException e) {
                Logger.d(e.toString());
                return false;
            }
        }
        return true;
    }

    /**
     * Starts the thread once; a cancelled task can never be restarted, so a fresh task must be
     * created instead.
     */
    public void start() {
        if (thread == null && !isCancelled.get()) {
            thread = new Thread(this);
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        }
    }

    public interface ResultListener {
        /**
         * filePath receives only the timestamp file name; finished is true when no further fetch
         * should follow.
         */
        void onImageDownloadFinish(String resName, String filePath, boolean finished);
    }
}
