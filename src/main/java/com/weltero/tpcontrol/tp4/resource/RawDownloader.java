/*
 * Passes a stream to the listener unparsed, one read per downloadChunk call, treating the whole
 * stream as one image. A running total is checked against MAX_IMAGE_SIZE, and DONE is reported
 * once when the stream ends. updateSourceStream restarts both the count and the end flag.
 */
package com.weltero.tpcontrol.tp4.resource;

import com.weltero.tpcontrol.utils.Logger;

import java.io.IOException;
import java.io.InputStream;

import static com.weltero.tpcontrol.tp4.resource.ImageDownloader.DownloadChunkListener.State.DONE;
import static com.weltero.tpcontrol.tp4.resource.ImageDownloader.DownloadChunkListener.State.DOWNLOADING;
import static com.weltero.tpcontrol.tp4.resource.ImageDownloader.DownloadChunkListener.State.ERROR;
import static com.weltero.tpcontrol.tp4.resource.ImageDownloader.DownloadChunkListener.State.IMAGE_IS_LARGE;

public final class RawDownloader implements ImageDownloader {

    private final byte[] buffer = new byte[65536];
    private final DownloadChunkListener chunkListener;

    private InputStream sourceStream;

    private int imageSize;
    private boolean downloadFinished;

    public RawDownloader(DownloadChunkListener chunkListener, InputStream sourceStream) {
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
        this.imageSize = 0;
        this.downloadFinished = false;
    }

    @Override
    public void downloadChunk() {
        // Starting at 0 means that after an IOException neither branch below runs, so only ERROR
        // is reported.
        int readBytes = 0;
        try {
            readBytes = sourceStream.read(buffer);
        } catch (IOException ignored) {
            Logger.d(ignored);
            chunkListener.onDataChunkDownloaded(null, -1, ERROR);
        }

        if (readBytes > 0) {
            // The limit is checked before this read is added, so the read that crosses
            // MAX_IMAGE_SIZE is still forwarded. The next read is dropped and reported as
            // IMAGE_IS_LARGE, and the count restarts from zero.
            if (imageSize > MAX_IMAGE_SIZE) {
                imageSize = 0;
                chunkListener.onDataChunkDownloaded(null, -1, IMAGE_IS_LARGE);
            } else {
                imageSize += readBytes;
                chunkListener.onDataChunkDownloaded(buffer, readBytes, DOWNLOADING);
            }
        } else if (readBytes == -1 && !downloadFinished) {
            chunkListener.onDataChunkDownloaded(buffer, 0, DONE);
            downloadFinished = true;
            imageSize = 0;
        }
    }
}
