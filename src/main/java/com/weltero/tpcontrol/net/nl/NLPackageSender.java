/*
 * Writes outgoing buffers to a stream on its own maximum-priority thread, which the constructor
 * starts. add queues a buffer while running, or returns it to the pool once closed; run takes each
 * buffer, writes its bytes from position to limit, flushes and recycles it. close clears the
 * running flag once, returns pending buffers to the pool and queues CLOSE_PACKAGE, so a thread
 * blocked in take wakes and exits.
 */
package com.weltero.tpcontrol.net.nl;

import com.weltero.tpcontrol.utils.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

final class NLPackageSender implements Runnable {
    private final AtomicBoolean isRunning = new AtomicBoolean(false);
    private OutputStream outStream;

    private final LinkedBlockingQueue<ByteBuffer> packageQueue = new LinkedBlockingQueue<ByteBuffer>();
    private final ArrayList<ByteBuffer> recyclePackages = new ArrayList<ByteBuffer>();
    private Thread thread;

    public NLPackageSender(OutputStream outStream ) {
        assert( outStream != null );

        if( isRunning.compareAndSet( false, true ) ) {
            this.outStream = outStream;
            this.packageQueue.clear();

            thread = new Thread( this );
            thread.setPriority( Thread.MAX_PRIORITY );
            thread.start();
        }
    }

    public void close() {
        // compareAndSet lets only the first call, whether from a user or from the end of run, do
        // the cleanup.
        if( isRunning.compareAndSet( true, false ) ) {
            packageQueue.drainTo( recyclePackages );
            // Queued after the drain, so the sentinel is the only entry left for take.
            packageQueue.add( NLPackageProvider.CLOSE_PACKAGE );
            NLPackageProvider.recyclePackages( recyclePackages );

            thread = null;
        }
    }

    public void add( ByteBuffer outPackage ) {
        if( isRunning.get() ) {
            packageQueue.add( outPackage );
        } else {
            NLPackageProvider.recyclePackage( outPackage );
        }
    }

    @Override
    public void run() {
        assert( outStream != null );
        ByteBuffer outPackage;
        byte[] array;
        int length;
        Logger.d("Sender thread[%s] started", Thread.currentThread().getName());

        while( isRunning.get() ) {
            try {
                outPackage = packageQueue.take();
            } catch (InterruptedException e) {
                break;
            }

            // An identity check against the sentinel ends the loop without writing anything.
            if( outPackage == NLPackageProvider.CLOSE_PACKAGE  ) {
                break;
            }

            try {
                array = outPackage.array();
                length = outPackage.limit() - outPackage.position();
                outStream.write( array, outPackage.position(), length );
                outStream.flush();
            } catch (IOException e) {
                // A write failure closes the stream and stops the thread, and finally still
                // recycles the buffer.
                try {
                    outStream.close();
                } catch (IOException e1) {
                    // ignored, the stream is being dropped anyway
                }
                break;
            } finally {
                NLPackageProvider.recyclePackage( outPackage );
            }
        }

        // Marks the sender stopped and recycles leftover buffers when the loop ended on an error
        // or an interrupt; after a regular close this call does nothing.
        close();
        Logger.d("Sender thread[%s] finished", Thread.currentThread().getName());
    }
}
