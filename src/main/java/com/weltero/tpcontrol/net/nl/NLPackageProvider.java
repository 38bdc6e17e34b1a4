/*
 * Keeps a thread-safe pool of 2027-byte heap buffers, seeded with ten, that getPackage hands out
 * and the recycle methods take back. getPackage allocates a new buffer when the pool is empty, so
 * a caller always gets one; recycled buffers go back as they are, without being cleared.
 */
package com.weltero.tpcontrol.net.nl;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.jetbrains.annotations.NotNull;

final class NLPackageProvider {
    private final static int SEND_PACKAGE_START_CAPACITY = 10;

    //This package should be used to close package sender queue
    public static final ByteBuffer CLOSE_PACKAGE = ByteBuffer.allocate(1);

    private static final ConcurrentLinkedQueue<ByteBuffer> PACKAGES = new ConcurrentLinkedQueue<>();

    static {
        for( int i = 0; i < SEND_PACKAGE_START_CAPACITY; i++ ) {
            PACKAGES.add( ByteBuffer.allocate( 2027 ) );
        }
    }

    public static ByteBuffer getPackage() {
        ByteBuffer nlPackage = PACKAGES.poll();

        if( nlPackage == null ) {
            nlPackage = ByteBuffer.allocate( 2027 );
        }

        return nlPackage;
    }

    public static void recyclePackage(@NotNull ByteBuffer nlPackage ) {
        // Skips a buffer the pool already holds, so the same buffer is not queued twice.
        if( !PACKAGES.contains( nlPackage ) ) PACKAGES.add(nlPackage);
    }

    public static void recyclePackages(Collection<ByteBuffer> queue) {
        for( ByteBuffer buffer : queue ) {
            // The CLOSE_PACKAGE sentinel is left out so getPackage never hands it out.
            if( buffer != CLOSE_PACKAGE && !PACKAGES.contains(buffer) ) PACKAGES.add(buffer);
        }
    }

}
