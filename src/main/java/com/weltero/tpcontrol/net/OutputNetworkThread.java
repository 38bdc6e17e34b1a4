/*
 * Serializes outgoing packets: sendMessage may be called from any thread and enqueues, while run
 * takes packets one at a time and writes them to the stream in order.
 */
package com.weltero.tpcontrol.net;

import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

class OutputNetworkThread extends Thread implements MessageSender {
	private BlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();
	private volatile boolean enable = true;
	private final OutputStream out;

	OutputNetworkThread(OutputStream out) {
		super("OutputNetworkThread");
		this.out = out;
	}

	@Override
	public void sendMessage(byte[] msg) {
		try {
			// The queue is unbounded, so put does not wait for space.
			queue.put(msg);
		} catch (InterruptedException e) {
			// On interrupt, the message is still enqueued and the interrupt flag is restored for
			// the caller.
			queue.offer(msg);
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void run() {
		try {
			while (enable) {
				// Blocks until a message arrives, so clearing enable takes effect only after the
				// next message is written.
				byte[] bs = queue.take();
				synchronized (out) {
					out.write(bs);
				}
			}
			// Reached only when the loop ends normally. An exception skips the close.
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}
}
