/*
 * Contract for readers that pull a source stream chunk by chunk and report each chunk, the end, a
 * failure or an oversize image to a listener.
 */
package com.weltero.tpcontrol.tp4.resource;

import com.weltero.tpcontrol.Application;

import java.io.InputStream;

public interface ImageDownloader {
    public static final int EOF_MARKER = -1;
    public static final int CHUNK_SIZE = 65536;
    /**
     * 1 MiB when the reported maximum memory is below 512 MiB, otherwise 3 MiB; the value is fixed
     * when the interface is initialized.
     */
    public static final int MAX_IMAGE_SIZE = 1024 * 1024 * ((Application.getMaxMemory() < 512 * 1024 * 1024) ? 1 : 3);

    public static interface DownloadChunkListener {
        void onDataChunkDownloaded(byte[] data, int size, State state);

        public static enum State {
            DOWNLOADING, DONE, ERROR, IMAGE_IS_LARGE;
        }
    }

    void downloadChunk();

    void updateSourceStream(InputStream src);
}
