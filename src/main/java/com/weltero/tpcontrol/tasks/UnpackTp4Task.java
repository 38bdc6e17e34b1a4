/*
 * Extracts the files packed in a tp4 container into an output folder, reading from a local file, a
 * raw resource, a caller's stream or a cloud download. The input is a header followed by
 * fixed-size blocks; block numbers chain the definition blocks (one per packed file, giving its
 * path) together and chain each file's data blocks separately. unpack walks the blocks in order,
 * opening an output file for each definition and appending data payloads to it, while optionally
 * copying every raw byte to a tp4 file in the folder. Progress percentages with the current file
 * name go out through ProgressiveTask, and errors through fireOnFailed.
 */
package com.weltero.tpcontrol.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.preference.TPCloudXMLHandler;
import com.weltero.tpcontrol.utils.Logger;
import com.weltero.tpcontrol.view.ToastMaker;
import com.weltero.tpcontrol.web.CloudFileResponse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class UnpackTp4Task extends ProgressiveTask<Void> {

    private static final int BLOCK_DATA_SIZE = 512;
    private static final int BLOCK_NUMBER_SIZE = 4;
    private static final int FILE_ID_SIZE = 8;
    private static final int USED_SIZE = 2;
    /**
     * Block layout as parsed by unpack: three little-endian ints (current block number, a skipped
     * int, next block number), a short used size, then the data area: 4 + 4 + 4 + 2 + 512 = 526
     * bytes.
     */
    private static final int BLOCK_SIZE = 526;
    /**
     * Length of the path field at the start of a definition block's data area; it is decoded as
     * windows-1252 and trimmed.
     */
    private static final int FILE_PATH_SIZE = 260;
    public static final String DEFAULT_TP4_NAME = "file.tp4";

    private final byte[] fileDataBuffer;
    private final byte[] blockNumberBuffer;
    private final byte[] readBuffer;
    private final byte[] filePathBuffer;
    private final File outputDir;
    private final String cloudTransactionId;
    /**
     * Both cloud fields are null for the local constructors; a non-empty transaction id makes
     * doInBackground download before unpacking.
     */
    private final TPCloudXMLHandler.TPCloudFile cloudFile;

    private DataInputStream stream;
    /**
     * False for a stream the caller hands in (the transfer socket's), which the caller closes.
     */
    private boolean ownsStream = true;
    private OutputStream outputStream;
    private OutputStream tp4FileStream;

    private String fileName;
    private int dataBlocksLeft;
    /**
     * The entry chain starts at the number read from the header, and each definition block names
     * the next one. The data chain starts at the first data block given by the current definition.
     */
    private int nextFileEntryBlockNumber;
    private int nextFileDataBlockNumber;
    /**
     * Bytes consumed so far, header included; unpack stops once it reaches fileSize and computes
     * percentages from it.
     */
    private int readSize;
    private int fileSize;

    /**
     * Reads a tp4 file from disk without keeping a copy, since tp4FileStream stays null. A missing
     * file leaves stream null, which unpack turns into an IOException and so a failure report.
     */
    public UnpackTp4Task(File tp4File, File out) {
        super();
        this.fileDataBuffer = new byte[BLOCK_DATA_SIZE];
        this.blockNumberBuffer = new byte[BLOCK_NUMBER_SIZE];
        this.readBuffer = new byte[BLOCK_SIZE];
        this.filePathBuffer = new byte[FILE_PATH_SIZE];
        this.cloudTransactionId = null;
        this.cloudFile = null;

        this.fileSize = (int) tp4File.length();
        FileInputStream fileInputStream;
        try {
            fileInputStream = new FileInputStream(tp4File);
        } catch (FileNotFoundException e) {
            Logger.w(e);
            fileInputStream = null;
        }
        this.stream = fileInputStream != null ?
                new DataInputStream(new BufferedInputStream(fileInputStream, 1024 * 1024)) : null;
        this.outputDir = out;
        createOutputDir();
        this.tp4FileStream = null;
    }

    /**
     * The size comes from available() on the raw resource and stays 0 if that call fails. The
     * input is copied to tp4Name in the output folder as it is read; if that file can't be opened,
     * no copy is made.
     */
    public UnpackTp4Task(String tp4Name, int resourceId, File output) {
        super();
        this.fileDataBuffer = new byte[BLOCK_DATA_SIZE];
        this.blockNumberBuffer = new byte[BLOCK_NUMBER_SIZE];
        this.readBuffer = new byte[BLOCK_SIZE];
        this.filePathBuffer = new byte[FILE_PATH_SIZE];
        this.cloudTransactionId = null;
        this.cloudFile = null;

        Context context = Application.getContext();
        InputStream demoFileStream = context.getResources().openRawResource(resourceId);
        int size = 0;
        try {
            size = demoFileStream.available();
        } catch (IOException e) {
            Logger.w(e);
        }
        this.fileSize = size;
        this.stream = new DataInputStream(new BufferedInputStream(demoFileStream, 1024 * 1024));
        this.outputDir = output;
        createOutputDir();

        FileOutputStream tp4FileOutputStream;
        try {
            File tp4File = new File(this.outputDir, tp4Name);
            tp4FileOutputStream = new FileOutputStream(tp4File, false);
        } catch (FileNotFoundException e) {
            Logger.w(e);
            tp4FileOutputStream = null;
        }
        this.tp4FileStream = tp4FileOutputStream;
    }

    /**
     * Works like the resource form but takes the caller's stream and size; this task leaves that
     * stream open.
     */
    public UnpackTp4Task(String tp4Name, int size, InputStream demoFileStream, File output) {
        super();
        this.fileDataBuffer = new byte[BLOCK_DATA_SIZE];
        this.blockNumberBuffer = new byte[BLOCK_NUMBER_SIZE];
        this.readBuffer = new byte[BLOCK_SIZE];
        this.filePathBuffer = new byte[FILE_PATH_SIZE];
        this.cloudTransactionId = null;
        this.cloudFile = null;

        this.fileSize = size;
        this.ownsStream = false;
        this.stream = new DataInputStream(new BufferedInputStream(demoFileStream, 1024 * 1024));
        this.outputDir = output;
        createOutputDir();

        FileOutputStream tp4FileOutputStream;
        try {
            File tp4File = new File(this.outputDir, tp4Name);
            tp4FileOutputStream = new FileOutputStream(tp4File, false);
        } catch (FileNotFoundException e) {
            Logger.w(e);
            tp4FileOutputStream = null;
        }
        this.tp4FileStream = tp4FileOutputStream;
    }

    /**
     * No input stream exists yet: makeCloudRequest opens it and sets fileSize inside
     * doInBackground. The copy is named after the cloud file, or DEFAULT_TP4_NAME when that name
     * is empty. A name that resolves outside outputDir is refused by throwing, which leaves
     * tp4FileStream null, so no copy is written.
     */
    public UnpackTp4Task(String cloudTransactionId, TPCloudXMLHandler.TPCloudFile tpCloudFile, File out) {
        super();
        this.fileDataBuffer = new byte[BLOCK_DATA_SIZE];
        this.blockNumberBuffer = new byte[BLOCK_NUMBER_SIZE];
        this.readBuffer = new byte[BLOCK_SIZE];
        this.filePathBuffer = new byte[FILE_PATH_SIZE];
        this.cloudTransactionId = cloudTransactionId;
        this.cloudFile = tpCloudFile;
        this.outputDir = out;
        createOutputDir();

        String tp4Name = tpCloudFile.getName();
        if (TextUtils.isEmpty(tp4Name)) tp4Name = DEFAULT_TP4_NAME;
        FileOutputStream tp4FileOutputStream;
        try {
            File tp4File = new File(outputDir, tp4Name);
            if (!isInsideDir(outputDir, tp4File)) {
                throw new FileNotFoundException(tp4Name);
            }
            tp4FileOutputStream = new FileOutputStream(tp4File, false);
        } catch (IOException e) {
            Logger.w(e);
            tp4FileOutputStream = null;
        }
        this.tp4FileStream = tp4FileOutputStream;
    }

    /**
     * Compares canonical paths, so ".." segments are resolved first. The separator is appended so
     * that a folder "/a/out" accepts "/a/out/x" but rejects "/a/outside/x", which shares the same
     * prefix.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        if (!dirPath.endsWith(File.separator)) {
            dirPath += File.separator;
        }
        return file.getCanonicalPath().startsWith(dirPath);
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Local sources unpack directly; the cloud path unpacks only after a successful request.
        // dispose runs on every path to close the current entry file, an owned input and the copy.
        if (TextUtils.isEmpty(cloudTransactionId) || makeCloudRequest()) {
            try {
                unpack(outputDir);
            } catch (IOException ie) {
                //noinspection ThrowableResultOfMethodCallIgnored
                fireOnFailed(ie, "Failed to unpack task");
            } finally {
                dispose();
            }
        } else {
            dispose();
        }
        return null;
    }

    /**
     * Creates the folder when it is missing or not a directory. The mkdirs result is only logged,
     * so a failure shows up later, when files are opened.
     */
    private void createOutputDir() {
        if (!outputDir.exists() || !outputDir.isDirectory()) {
            boolean success = outputDir.mkdirs();
            Logger.d("%s created: %s", outputDir.getName(), success);
        }
    }

    /**
     * Runs on the background thread, so the toast is posted to the application handler. The device
     * type is forwarded even when the request failed. A failure is reported when the status is not
     * 200, the length is not positive or there is no stream; on success the length becomes
     * fileSize and the stream is wrapped with a 1 MiB buffer.
     */
    private boolean makeCloudRequest() {
        CloudFileResponse response = Application.getRequestHelper().requestCloudFile(cloudTransactionId, cloudFile);
        Application.getTasksFragment().processDeviceType(response.devType);
        if ((response.code != 200) || (response.length <= 0) || (response.fileStream == null)) {
            Application.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    ToastMaker.construct(R.string.cannot_download_demo, ToastMaker.ToastType.INFORMATION, ToastMaker.ToastDuration.SHORT).show();
                }
            });
            //noinspection ThrowableInstanceNeverThrown
            fireOnFailed(new Exception(), "Unable to open input stream from url");
            return false;
        }
        fileSize = response.length;
        stream = new DataInputStream(new BufferedInputStream(response.fileStream, 1024 * 1024));
        return true;
    }

    public void unpack(File out) throws IOException {
        if (stream == null) throw new IOException("Unable to open input stream");
        readHeader();
        // The percentage is 100 × readSize / fileSize, rounded. With a fileSize of 10,538, the
        // 538-byte header gives 5.1, shown as 5; after nineteen 526-byte blocks readSize is
        // 10,532, which gives 99.94 and is shown as 100.
        publishProgress(new ProgressChunk(Math.round((float) (100 * readSize) / fileSize), fileName));
        // readFully throws EOFException if the input ends before fileSize bytes, and that reaches
        // the failure report in doInBackground.
        while ((fileSize > readSize) && !isCancelled()) {
            stream.readFully(readBuffer);
            // Each block is copied raw before it is parsed, so the copy matches the input even for
            // blocks that are ignored.
            saveToFile(readBuffer);
            readSize += readBuffer.length;
            ByteBuffer blockBuffer = ByteBuffer.wrap(readBuffer).order(ByteOrder.LITTLE_ENDIAN);
            int currentBlockNumber = blockBuffer.getInt();
            blockBuffer.getInt();
            int nextBlockNumber = blockBuffer.getInt();
            int dataBlockUseSize = blockBuffer.getShort();
            // A block is a definition when it is the next expected entry, and a data block when it
            // is the next expected data block of the current entry. Any other block is only copied
            // and counted.
            if (nextFileEntryBlockNumber == currentBlockNumber) {
                nextFileEntryBlockNumber = nextBlockNumber;
                readFileDefinitionBlock(blockBuffer, out);
                if (isCancelled()) return;
            } else if (nextFileDataBlockNumber == currentBlockNumber) {
                nextFileDataBlockNumber = nextBlockNumber;
                dataBlocksLeft--;
                readFileDataBlock(blockBuffer, dataBlockUseSize);
                if (isCancelled()) return;
            }
            publishProgress(new ProgressChunk(Math.round((float) (100L * readSize) / fileSize), fileName));
        }
    }

    /**
     * Consumes 8 id bytes, then the 4-byte little-endian number of the first definition block,
     * then one block's worth of bytes that is copied but not parsed: readSize becomes 8 + 4 + 526
     * = 538.
     */
    private void readHeader() throws IOException {
        saveToFile(FILE_ID_SIZE);
        readSize += FILE_ID_SIZE;
        stream.readFully(blockNumberBuffer);
        saveToFile(blockNumberBuffer);
        readSize += blockNumberBuffer.length;
        ByteBuffer headerBuffer = ByteBuffer.wrap(blockNumberBuffer).order(ByteOrder.LITTLE_ENDIAN);
        nextFileEntryBlockNumber = headerBuffer.getInt();
        saveToFile(BLOCK_SIZE);
        readSize += BLOCK_SIZE;
    }

    private void saveToFile(byte[] buffer) throws IOException {
        if (tp4FileStream != null) {
            tp4FileStream.write(buffer);
            tp4FileStream.flush();
        }
    }

    /**
     * read may return fewer bytes than asked, so the loop keeps filling readBuffer from the offset
     * reached so far, and end of input throws. The length must not exceed readBuffer's 526 bytes.
     */
    private void saveToFile(int length) throws IOException {
        int left = length;
        while (left > 0) {
            int status = stream.read(readBuffer, length - left, left);
            if (status < 0) throw new IOException("Unable read header");
            left -= status;
        }
        if (tp4FileStream != null) {
            tp4FileStream.write(readBuffer, 0, length);
            tp4FileStream.flush();
        }
    }

    /**
     * Closes the previous entry before opening the next. A path that resolves outside the output
     * folder is logged, and outputStream stays null, so that entry's data blocks are read but
     * dropped.
     */
    private void readFileDefinitionBlock(ByteBuffer blockBuffer, File out) throws IOException {
        blockBuffer.get(filePathBuffer);
        fileName = new String(filePathBuffer, "windows-1252").trim();
        closeUnpackingFile();
        File entryFile = new File(out, fileName);
        if (isInsideDir(out, entryFile)) {
            FileOutputStream fileOutputStream = new FileOutputStream(entryFile);
            outputStream = new BufferedOutputStream(fileOutputStream);
        } else {
            Logger.w("Skipping entry outside output folder: %s", fileName);
            outputStream = null;
        }
        // The three ints after the path are skipped; the next two give the first data block number
        // and the count of data blocks.
        blockBuffer.getInt();
        blockBuffer.getInt();
        blockBuffer.getInt();
        nextFileDataBlockNumber = blockBuffer.getInt();
        dataBlocksLeft = blockBuffer.getInt();
    }

    /**
     * Writes only the used bytes of the data area. Once the count reaches zero, the file is
     * flushed and closed, so any later block matching the old chain has no target.
     */
    private void readFileDataBlock(ByteBuffer blockBuffer, int dataBlockUseSize) throws IOException {
        if (outputStream != null) {
            blockBuffer.get(fileDataBuffer, 0, dataBlockUseSize);
            outputStream.write(fileDataBuffer, 0, dataBlockUseSize);
        }
        if (dataBlocksLeft <= 0) {
            if (outputStream != null) outputStream.flush();
            closeUnpackingFile();
        }
    }

    /**
     * Errors are logged rather than thrown. Resetting outputStream to null makes a second call do
     * nothing and sends any further data to no file.
     */
    private void closeUnpackingFile() {
        if (outputStream != null) {
            try {
                outputStream.flush();
            } catch (IOException e) {
                Logger.d(e);
            }
            try {
                outputStream.close();
            } catch (IOException e) {
                Logger.d(e);
            }
            outputStream = null;
        }
    }

    /**
     * The input is closed only when this task owns it. The copy is flushed before it is closed,
     * and the close still runs if the flush fails.
     */
    private void dispose() {
        closeUnpackingFile();
        if (stream != null && ownsStream) {
            try {
                stream.close();
            } catch (IOException e) {
                Logger.w(e);
            }
        }
        if (tp4FileStream != null) {
            try {
                tp4FileStream.flush();
            } catch (IOException e) {
                Logger.w(e);
            } finally {
                try {
                    tp4FileStream.close();
                } catch (IOException e) {
                    Logger.w(e);
                }
            }
        }
    }

}
