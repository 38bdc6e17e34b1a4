package com.weltero.tpcontrol.tptransfer.socket;

import com.weltero.tpcontrol.tptransfer.answers.AnswerSearchV1;
import com.weltero.tpcontrol.net.tptransfer.util.TransferFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

public class UDPSocketServer extends Thread {

	private static final int searchID1 = 45558713;
	private static final int searchID = 45558712;
	private static final int broadcastID = 4751;

	private int socketPort;
	private DatagramSocket socket; 

	private byte[] buf;
	private DatagramPacket packet;
	private volatile boolean stop;
	/**
	 * Starting at 0 lets the first broadcast go out after the first 1 s sleep.
	 */
	private long lastBroadcast = 0;
	private int recSearchId;


	public UDPSocketServer(int socketPort) {
		this.socketPort = socketPort;
		this.setPriority(Thread.MIN_PRIORITY);
		try {
			socket = new DatagramSocket(this.socketPort);
			socket.setReuseAddress(false);
			socket.setBroadcast(true);
			socket.setSoTimeout(1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	  public void run() {
	        if (socket == null) {
	        	return;
	        }
	        try {
	            boolean needSendBroadcast = true;
	        	InetAddress group = InetAddress.getByAddress(new byte[]{-1, -1, -1, -1});
	       		ByteBuffer bb;
	    		// Only the first 4 bytes are set; the rest stay zero.
	    		bb = ByteBuffer.allocate(8);
	    		bb.put(TransferFactory.makeByte4FromInt(broadcastID));

	    		byte[] broadcastPacket = bb.array();
	        				
	            // Datagrams longer than 8 bytes are truncated; only the first 4 are read as the
	            // id.
	            buf = new byte[8];
	            while (!stop) {
	        		if (needSendBroadcast){
		        		try{
		        			Thread.sleep(1000);
		        			long currentTime = System.currentTimeMillis();
		        			// For example, 10001 ms after the last broadcast another is sent; at
		        			// 10000 ms none is.
		        			if (currentTime - lastBroadcast > 10 * 1000){
		        				lastBroadcast = currentTime;
		        				DatagramPacket p = new DatagramPacket(broadcastPacket, broadcastPacket.length, group, this.socketPort);
		        				socket.send(p);
		        			}
		        		}catch (Exception e) {
		        		}
	        		}
	        	
	        		try {
			            packet = new DatagramPacket(buf, buf.length);
			            socket.receive(packet);
				        // Check recieved packet id
				        recSearchId = TransferFactory.byteToInt(new byte[] { buf[0], buf[1], buf[2],
						buf[3] });
					
				        // A packet holding broadcastID, such as this server's own broadcast on the
				        // same port, matches neither id and is ignored.
				        if (recSearchId == searchID || recSearchId == searchID1) {
				        	// Only searchID stops broadcasting; searchID1 is answered while
				        	// broadcasts go on.
				        	if (needSendBroadcast && recSearchId == searchID){
				        		needSendBroadcast = false;
				        	}
							AnswerSearchV1 incomingAnswer = new AnswerSearchV1(this.socketPort);
				        	byte[] answerBytesBuffer = incomingAnswer.getBytes();
					        packet = new DatagramPacket(answerBytesBuffer, answerBytesBuffer.length,
											packet.getAddress(), packet.getPort());
							socket.send(packet);
				        }
		        	}catch (Exception e) {
					}
	        	}
	            // Reached only after stop is set, because destroy just sets the flag.
	            socket.close();
	        } catch (Exception ex) {
	        	
	        }
	    }
	  
	public void destroy(){
		stop = true;
	}
	public int getPort() {
		return socketPort;
	}
}
