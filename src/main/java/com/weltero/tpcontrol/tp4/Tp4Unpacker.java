/*
 * Extracts the files of a block-structured archive into a folder. unpack reads a short header and
 * then walks fixed 526-byte blocks in stream order, following two linked chains. The entry chain's
 * blocks name a file and start its data chain, and the current file's data chain holds up to 512
 * payload bytes per block. Only one output file is open at a time, and dispose closes it and the
 * input quietly when unpacking is abandoned.
 */
package com.weltero.tpcontrol.tp4;

import com.weltero.tpcontrol.utils.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class Tp4Unpacker {
    private static final int FILE_ID_SIZE = 8;
    /**
     * A block is the 14-byte header (number, an ignored int, next, used) followed by the 512-byte
     * payload.
     */
    private static final int BLOCK_SIZE = 526;
    private static final int BLOCK_NUMBER_SIZE = 4;
    private static final int BLOCK_DATA_SIZE = 512;
    private static final int USED_SIZE = 2;
    private static final int FILE_PATH_SIZE = 260;

    private final DataInputStream stream;
    private final int fileSize;
    private final ProgressListener listener;

    private final byte[] blockNumberBuffer = new byte[BLOCK_NUMBER_SIZE];
    private final byte[] filePathBuffer = new byte[FILE_PATH_SIZE];
    private final byte[] fileDataBuffer = new byte[BLOCK_DATA_SIZE];

    /**
     * Counts down as data blocks arrive; the file is closed when it reaches zero.
     */
    private int dataBlocksLeft;
    private int nextFileEntryBlockNumber;
    private int nextFileDataBlockNumber;

    private int readSize;
    private OutputStream outputStream = null;
    private String fileName = new String();

    public interface ProgressListener {
        void onProgress(String fileName, float progress);
    }

    public Tp4Unpacker(int fileSize, InputStream stream, ProgressListener listener) {
        this.listener = listener;
        this.fileSize = fileSize;
        this.stream = new DataInputStream(new BufferedInputStream(stream, 1024 * 1024)); // 1MB IO buffer
    }

    public void dispose() {
        closeUnpackingFile();
        try {
            this.stream.close();
        } catch (IOException e) {
            //do nothing
            Logger.d(e);
        }
    }

    /**
     * A block counts only if its number equals the next expected entry or data block; any other
     * block is read and skipped. readSize counts every byte taken, and the loop ends once it
     * reaches fileSize. After the 538-byte header of a 1,000,000-byte file, progress is about
     * 0.00054.
     */
    public void unpack(File outDir) throws IOException {
        readHeader();

        byte[] blockData = new byte[BLOCK_SIZE];

        if (listener != null) {
            listener.onProgress(fileName, (float) readSize / fileSize);
        }

        while (fileSize > readSize) {
            stream.readFully(blockData);
            readSize += blockData.length;
            ByteBuffer blockDataBuffer = ByteBuffer.wrap(blockData).order(ByteOrder.LITTLE_ENDIAN);
            // Header fields are little-endian; the second int is read only to move past it.
            int blockNumber = blockDataBuffer.getInt();
            blockDataBuffer.getInt();
            int nextBlock = blockDataBuffer.getInt();
            int used = blockDataBuffer.getShort();

            if (nextFileEntryBlockNumber == blockNumber) {
                //next file entry block
                nextFileEntryBlockNumber = nextBlock;
                readFileDefinitionBlock(blockDataBuffer, outDir);
            } else if (nextFileDataBlockNumber == blockNumber) {
                //next file data block
                nextFileDataBlockNumber = nextBlock;
                dataBlocksLeft--;
                readFileDataBlock(blockDataBuffer, used);
            }

            if (listener != null) {
                listener.onProgress(fileName, (float) readSize / fileSize);
            }
        }

        // Closes the last file even if its block count never reached zero.
        finishUnpackingFile();
    }

    private void finishUnpackingFile() throws IOException {
        if (outputStream != null) {
            // Clears the field before flushing, so no stream stays recorded when flush or close
            // fails; the exception still propagates.
            OutputStream out = outputStream;
            outputStream = null;
            try {
                out.flush();
            } finally {
                out.close();
            }
        }
    }

    private void readHeader() throws IOException {
        stream.readFully(new byte[FILE_ID_SIZE]);
        readSize += FILE_ID_SIZE;
        stream.readFully(blockNumberBuffer);
        readSize += blockNumberBuffer.length;
        ByteBuffer blockNumberBufferByteBuffer = ByteBuffer.wrap(blockNumberBuffer);
        // Set before reading, since a wrapped buffer starts big-endian.
        blockNumberBufferByteBuffer = blockNumberBufferByteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        //special case: read first entry block for root folder
        nextFileEntryBlockNumber = blockNumberBufferByteBuffer.getInt();

        //skip the root folder definition block
        stream.readFully(new byte[BLOCK_SIZE]);
        readSize += BLOCK_SIZE;

    }

    private void readFileDefinitionBlock(ByteBuffer blockData, File outDir) throws IOException {
        blockData.get(filePathBuffer);
        // trim drops padding spaces and NULs at both ends of the 260-byte path.
        fileName = new String(filePathBuffer, "windows-1252").trim();

        // Closes the previous file before opening the next one.
        finishUnpackingFile();
        FileOutputStream fileOutputStream = new FileOutputStream(resolveInside(outDir, fileName));
        outputStream = new BufferedOutputStream(fileOutputStream);

        //skip unused entry fields
        blockData.getInt();
        blockData.getInt();
        blockData.getInt();
        // Follows the path and three ignored ints.
        nextFileDataBlockNumber = blockData.getInt();
        dataBlocksLeft = blockData.getInt();
    }

    /**
     * Makes both paths canonical and requires the target to start with the folder plus a
     * separator. From /data/out, "../x" resolves to /data/x and is refused, as is a sibling such
     * as /data/outer. A name that resolves to the folder itself is also refused.
     */
    private static File resolveInside(File outDir, String name) throws IOException {
        File base = outDir.getCanonicalFile();
        File target = new File(outDir, name).getCanonicalFile();
        String basePath = base.getPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        if (!target.getPath().startsWith(basePath)) {
            throw new IOException("Entry outside output folder: " + name);
        }
        return target;
    }

    private void readFileDataBlock(ByteBuffer blockDataBuffer, int used) throws IOException {
        if (outputStream != null) {
            blockDataBuffer.get(fileDataBuffer, 0, used);
            outputStream.write(fileDataBuffer, 0, used);
        }
        //close handles when file is completed
        if (dataBlocksLeft <= 0) {
            finishUnpackingFile();
        }
    }

    /**
     * Unlike finishUnpackingFile, this logs and swallows flush and close failures.
     */
    public void closeUnpackingFile() {
        if (outputStream != null) {
            try {
                outputStream.flush();

            } catch (IOException e) {
                //do nothing
                Logger.d(e);
            }
            try {
                outputStream.close();
            } catch (IOException e) {
                //do nothing
                Logger.d(e);
            }
            outputStream = null;
        }
    }
}
