/*
 * Finds images in a stream by their two-byte start and end marker sequences and hands each image
 * to the listener in pieces of at most 65536 bytes. Each downloadChunk call reads once into
 * readBuffer and feeds the bytes through a state machine kept in the fields, so an image may span
 * many calls. Collected bytes go into imageBuffer, which is handed to the listener and then
 * overwritten, so the listener must use it during the callback.
 */
package com.weltero.tpcontrol.tp4.resource;

import com.weltero.tpcontrol.utils.Logger;

import java.io.IOException;
import java.io.InputStream;

import static com.weltero.tpcontrol.tp4.resource.ImageDownloader.DownloadChunkListener.State.DONE;
import static com.weltero.tpcontrol.tp4.resource.ImageDownloader.DownloadChunkListener.State.DOWNLOADING;
import static com.weltero.tpcontrol.tp4.resource.ImageDownloader.DownloadChunkListener.State.ERROR;
import static com.weltero.tpcontrol.tp4.resource.ImageDownloader.DownloadChunkListener.State.IMAGE_IS_LARGE;

public final class MjpegDownloader implements ImageDownloader {

    private static final byte IMAGE_START_SEQUENCE_BYTE = (byte) 0xd8;
    private static final byte IMAGE_END_SEQUENCE_BYTE = (byte) 0xd9;
    private static final byte SEQUENCE_OPEN_BYTE = (byte) 0xff;

    private final byte[] readBuffer = new byte[65536];
    private final byte[] imageBuffer = new byte[65536];
    private final DownloadChunkListener chunkListener;

    private InputStream sourceStream;

    /**
     * imagePos counts bytes waiting in imageBuffer. imageSize sums the bytes already handed over
     * for the current image and is cleared only when a new start marker is found.
     */
    private int imagePos;
    private int imageSize;
    private boolean isSeekingImageStart;
    /**
     * True when the previous byte was the open byte, so the next byte completes a two-byte marker.
     */
    private boolean isSeekingSequenceEnd;

    public MjpegDownloader(DownloadChunkListener chunkListener, InputStream sourceStream) {
        if (chunkListener == null) {
            throw new IllegalArgumentException("chunkHandler must not be null");
        }

        this.chunkListener = chunkListener;
        updateSourceStream(sourceStream);
    }

    @Override
    public void updateSourceStream(InputStream sourceStream) {
        if (sourceStream == null) {
            throw new IllegalArgumentException("sourceStream must not be null");
        }

        this.sourceStream = sourceStream;
        reset();
    }

    private void reset() {
        imagePos = 0;
        imageSize = 0;
        isSeekingImageStart = true;
        isSeekingSequenceEnd = false;
    }

    @Override
    public void downloadChunk() {
        int readBytes;
        try {
            readBytes = sourceStream.read(readBuffer);
        } catch (IOException ignored) {
            // Failure is reported with no buffer, and the scan is reset, so a partly collected
            // image is dropped and the next call looks for a fresh start marker.
            chunkListener.onDataChunkDownloaded(null, -1, ERROR);
            reset();
            return;
        }

        if (readBytes == -1) {
            chunkListener.onDataChunkDownloaded(null, -1, ERROR);
            reset();
            return;
        }

        for (int pos = 0; pos < readBytes; pos++) {
            byte data = readBuffer[pos];

            if (isSeekingImageStart) {
                // Any open byte restarts collection with itself as the first stored byte. For
                // example, open, open, start still begins an image because the second open byte
                // restarts it.
                if (data == SEQUENCE_OPEN_BYTE) {
                    imageSize = 0;
                    imagePos = 0;
                    imageBuffer[imagePos++] = data;
                    isSeekingSequenceEnd = true;
                } else if (isSeekingSequenceEnd) {
                    // Only a start byte right after an open byte switches to in-image mode. Any
                    // other byte cancels the pending open byte.
                    if (data == IMAGE_START_SEQUENCE_BYTE) {
                        imageBuffer[imagePos++] = data;
                        isSeekingImageStart = false;
                    }
                    isSeekingSequenceEnd = false;
                }
            } else {
                boolean isImageDownloaded = false;

                if (data == SEQUENCE_OPEN_BYTE) {
                    isSeekingSequenceEnd = true;
                } else if (isSeekingSequenceEnd) {
                    if (data == IMAGE_END_SEQUENCE_BYTE) {
                        isSeekingImageStart = true;
                        isImageDownloaded = true;
                    } else if (data == IMAGE_START_SEQUENCE_BYTE) {
                        // A new image start inside an image is not expected; it is only logged
                        Logger.v("Found unexpected image start");
                    }

                    isSeekingSequenceEnd = false;
                }

                // Every byte inside an image is stored, marker bytes included, so the data handed
                // over begins with the start pair and ends with the end pair.
                imageBuffer[imagePos++] = data;

                // Example: a 70000-byte image gives a 65536-byte DOWNLOADING chunk when the buffer
                // fills. At the end marker it gives a 4464-byte chunk with imageSize 70000, and
                // only that last chunk is rated against MAX_IMAGE_SIZE.
                if (isImageDownloaded || imagePos == imageBuffer.length) {
                    imageSize += imagePos;

                    chunkListener.onDataChunkDownloaded(
                            imageBuffer,
                            imagePos,
                            isImageDownloaded ? (imageSize > MAX_IMAGE_SIZE ? IMAGE_IS_LARGE : DONE) : DOWNLOADING);

                    // Collection restarts at index 0, so the bytes just handed over are
                    // overwritten by the next ones.
                    imagePos = 0;
                }
            }
        }
    }
}
