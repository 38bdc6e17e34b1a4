/*
 * Serves one request per accepted TCP connection on a background thread: reads a 4-byte request
 * id, dispatches on it, writes a reply built from the answers classes or Bar, then closes the
 * connection in finally. A manifest request may be followed on the same connection by a file,
 * which is handed to TP4Parser and then XMLParser, with progress reported through CallBack. The
 * socket and stream fields are shared with destroy, which another thread calls to set stop and
 * close them so that blocked calls in run return.
 */
package com.weltero.tpcontrol.tptransfer.socket;

import android.util.Log;

import com.weltero.tpcontrol.net.Bar;
import com.weltero.tpcontrol.parser.CallBack;
import com.weltero.tpcontrol.parser.StreamFactory;
import com.weltero.tpcontrol.parser.TP4Parser;
import com.weltero.tpcontrol.tptransfer.answers.AnswerManifestID;
import com.weltero.tpcontrol.tptransfer.answers.AnswerProgressID;
import com.weltero.tpcontrol.tptransfer.answers.AnswerSearchV1;
import com.weltero.tpcontrol.net.tptransfer.util.TransferFactory;
import com.weltero.tpcontrol.xml.XMLParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

public class TCPSocketServer extends Thread {
	private static final String TAG = TCPSocketServer.class.getSimpleName();

	/**
	 * Request ids compared with the first 4 bytes read from each connection.
	 */
	private static final int manifestRequestID = 921342123;
	private static final int ProgressRequestID = 431288832;
	private static final int searchID = 45558712;
	private static final int sizeTp4FileID = 653710;
	private static final int finishedNotificationID = 32178238;
	private static final int dataContent = 45123418;
	/**
	 * Packet types read after the size of a dataRequestID packet.
	 */
	private static final int PACKAGE_DATA_GET_L = 1;
	private static final int PACKAGE_DATA_SET_L = 2;
	private static final int PACKAGE_DATA_EL = 3;
	private static final int PACKAGE_DATA_ET = 4;
	private static final int PACKAGE_DATA_UN = 0x1FC;
	private static final int PACKAGE_DATA_BL = 0x200;
	private static final int PACKAGE_DATA_TR = 0x1FF;
	private static final int PACKAGE_DATA_RESTORE = 0x201;
	private static final int PACKAGE_DATA_DA = 0x211;
	
	private static final int dataRequestID = 653711;
	
	private ServerSocket serverSocket = null;
	private Socket socket = null;
	private InputStream in;
	private OutputStream out;
	private int socketPort;
	/**
	 * Volatile because destroy sets it from another thread; run rechecks it after each request or
	 * accept timeout.
	 */
	private volatile boolean stop;

	private StreamFactory factory;

	private CallBack callBack;

	/**
	 * If binding fails the trace is printed and serverSocket stays null, so run does nothing.
	 */
	public TCPSocketServer(int socketPort, StreamFactory factory, CallBack proxy) {
		this.socketPort = socketPort;
		try {
			this.serverSocket = new ServerSocket(this.socketPort);
			// Makes accept give up after 1 s so the loop can see stop without a connection
			// arriving.
			this.serverSocket.setSoTimeout(1000);
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.factory = factory;
		this.callBack = proxy;
	}
	
	/**
	 * True only for the restore, BL and DA packet types.
	 */
	public static boolean forceParam(int param) {
		return param == PACKAGE_DATA_RESTORE || 
			param == PACKAGE_DATA_BL || 
			param == PACKAGE_DATA_DA;
	}

	public void run() {
		Log.i(TAG, "Start TCP server socket");
		int packet_id;
		int packet_size;
		byte[] buff;
		byte[] buffer;
		if (serverSocket != null) {
			while (!stop) {
				try {
					socket = serverSocket.accept();
					Log.i(TAG, "socket=" + socket);
					in = socket.getInputStream();
					out = socket.getOutputStream();
		


					// Read package id
					buff = new byte[4];
					// Blocks until all 4 bytes arrive; end of stream throws IOException, handled
					// below.
					read(in, buff, 0, buff.length);
					packet_id = TransferFactory.byteToInt(buff);
					Log.i(TAG, "Request id ---->" + packet_id);

					switch (packet_id) {
					case searchID: {
						

						Log.i(TAG, "searchID");
						// The 172-byte reply carries this server's port.
						buffer = (new AnswerSearchV1(this.socketPort)).getBytes();
						out.write(buffer);		
						
						
						break;
					}
					case manifestRequestID:
					{
						Log.i(TAG, "manifestRequestID" + socket);
						AnswerManifestID manifest = new AnswerManifestID();
						manifest.setIsLicenseRequest(1);
						manifest.setIsManifestExists(1);
						// Empty content makes the reply just the 16-byte header.
						manifest.setManifestContent(ByteBuffer.allocate(0));
					
						buffer = manifest.getBytes();
						out.write(buffer);
						

						// Read package size
						read(in, buff, 0, buff.length);
						// Read package id
						read(in, buff, 0, buff.length);
						// The size word read first is overwritten by this second read, so only the
						// packet id is checked.
						int packet_id_size = TransferFactory.byteToInt(buff);
						Log.i(TAG, "Request packet_id ---->" + packet_id_size + socket);
						if (packet_id_size == sizeTp4FileID) {

							// Read file size
							read(in, buff, 0, buff.length);
							// The file size from the header is passed to TP4Parser with the same
							// stream.
							int file_size = TransferFactory.byteToInt(buff);
							// Read last bytes
							read(in, buff, 0, buff.length);
							int last_bytes = TransferFactory.byteToInt(buff);

							callBack.start();
							callBack.status("Receiving File");

							TP4Parser.parse(in, factory, callBack, file_size);
							Log.i(TAG, "Request last_bytes 1 " + out);
							buff = TransferFactory.makeByte4FromInt(finishedNotificationID);
							// The 8-byte notification has finishedNotificationID in the first 4
							// bytes; the other 4 stay zero.
							buffer = new byte[8];
							buffer[0] = buff[0];
							buffer[1] = buff[1];
							buffer[2] = buff[2];
							buffer[3] = buff[3];
							out.write(buffer);
							// Waits for one byte or end of stream from the peer before closing the
							// socket.
							int i = in.read();
							Log.i(TAG, "2socket=" + socket);
							Log.i(TAG, "shutdownOutput");
							socket.close();
							callBack.status("Preparing file for first time use");
							// Runs on this thread after the socket is closed, so no new connection
							// is accepted until parsing finishes.
							XMLParser.parse(factory, callBack);
						    
							callBack.finish();

						}
						break;
					}
					case	ProgressRequestID:{
						AnswerProgressID progress = new AnswerProgressID();
						// The local address the client reached, sent back as 4 bytes.
						progress.setIp(socket.getLocalAddress().getAddress());
						   		
									
						buffer = progress.getBytes();

						out.write(buffer);			
						
						break;
					}
					
					case dataRequestID: {
						// Read package size
						read(in, buff, 0, buff.length);
						// The size counts the 12-byte header, so payloads below are packet_size -
						// 12 bytes; for example 20 gives 8. A size below 12 throws
						// NegativeArraySizeException, caught below.
						packet_size = TransferFactory.byteToInt(buff);
						// Read package type
						read(in, buff, 0, buff.length);
						int packet_type = TransferFactory.byteToInt(buff);

						// Payload follows the 12-byte header (id, size, type)
						switch (packet_type) {
						case PACKAGE_DATA_GET_L: {
							byte[] data = Bar.getScname().getBytes();
							// The length field includes the header: a 5-byte name gives a 17-byte
							// reply with 17 in its size field.
							int length = data.length + 12;
							byte[] result = new byte[length];
							int pos = 0;
							System.arraycopy(TransferFactory.makeByte4FromInt(dataRequestID), 0, result, pos, 4);
							pos+=4;
							System.arraycopy(TransferFactory.makeByte4FromInt(length), 0, result, pos, 4);
							pos+=4;
							System.arraycopy(TransferFactory.makeByte4FromInt(PACKAGE_DATA_SET_L), 0, result, pos, 4);
							pos+=4;
							System.arraycopy(data, 0, result, pos, data.length);
							out.write(result);
							break;
						}
						case PACKAGE_DATA_EL: {
							byte[] buff2 = new byte[packet_size - buff.length*3];
							read(in, buff2, 0, buff2.length);
							Bar.setScname(buff2);
							break;
						}
						case PACKAGE_DATA_ET: {
							byte[] buff2 = new byte[packet_size - buff.length*3];
							read(in, buff2, 0, buff2.length);
							Bar.setET(buff2);
							break;
						}
						case PACKAGE_DATA_UN: //setUnactiveOptions
						case PACKAGE_DATA_TR: //setTrialExpired
						case PACKAGE_DATA_BL: // setBlackListExpired
						case PACKAGE_DATA_RESTORE: //restorePurchase()
						case PACKAGE_DATA_DA: //resetShortproperties
						{
							byte[] buff2 = new byte[packet_size - buff.length*3];
							read(in, buff2, 0, buff2.length);
							Bar.setPacket(packet_type);
							break;
						}
						}
						break;
					}
					case dataContent:
					{   
						Log.i(TAG, "dataContent"); 
						byte[] buff2 = new byte[4];
						read(in, buff2, 0, buff2.length);
						int sizeData = TransferFactory.byteToInt(buff2);
						byte[] data = new byte[sizeData];
						read(in, data, 0, data.length);
						// The payload is length-prefixed: 4 size bytes, then that many data bytes.
						Bar.set(data);
						
						out.write(sendPalette()); //Send palette notification
                        
						break;
					}
					}			
					

				} catch (SocketTimeoutException ex) {
				} catch (BindException ex) {
					// Must precede the IOException clause because BindException is its subclass;
					// rethrowing ends the thread.
					throw new RuntimeException(ex);
				} catch (IOException e) {
					e.printStackTrace();
					if (this.socket != null) {
						try {
							this.socket.close();
						} catch (IOException e1) {
						}
					}
					// Skipped while stopping, since destroy closing the sockets also lands here.
					if (callBack != null && !stop) {
						callBack.rollback(factory.getLoadState());
					}
				} catch (Exception e) {
					Log.d(TAG, Log.getStackTraceString(e));
				} catch (OutOfMemoryError e) {
					Log.d(TAG, Log.getStackTraceString(e));
				} finally {
					// Each connection is closed after one request; closing an already closed
					// Socket has no effect.
					if (this.socket != null) {
						try {
							this.socket.close();
						} catch (IOException e1) {
						}
					}
				}
			}
			Log.i(TAG, "Stop TCP server socket");
			try {
				if (this.socket != null) {
					this.socket.close();
				}
				this.serverSocket.close();
			} catch (Exception e) {
				Log.d(TAG, Log.getStackTraceString(e));
			}
		}
	}
	/**
	 * Loops because InputStream.read may return fewer bytes than asked; a negative count means end
	 * of stream.
	 */
	private void read(InputStream in, byte[] buff, int off, int len) throws IOException{
		int current;
		int size = 0;
		while (size < len){
			current = in.read(buff, off+size, len - size);
			if (current < 0){
				throw new IOException();
			}
			size+= current;
		}
	}
	
	/**
	 * Layout: state at 0, day count at 4, the value 40 at 8, udid from 12, name length at 52 and
	 * name bytes from 56. For the name "abc" the array is 59 bytes. A new array is zero-filled, so
	 * a udid shorter than 40 bytes, or an empty name, leaves those bytes zero.
	 */
	private byte[] sendPalette()
	{
		int length = 0;
		int pos = 0;
		int lSize = 0;
		String lName = Bar.getName();
		lSize = lName.length();
		length = 56 + lSize;
		byte[] result = new byte[length];
		System.arraycopy(TransferFactory.makeByte4FromInt(Bar.getState()), 0, result, pos, 4);    //state
		pos+=4;
		System.arraycopy(TransferFactory.makeByte4FromInt(Bar.getDayOff()), 0, result, pos, 4); //left
		pos+=4;
		// udidLength
		int i = 40;
		System.arraycopy(TransferFactory.makeByte4FromInt(i), 0, result, pos, 4);
		pos+=4;
		for (byte b:result)
			b = 0; 
		byte[] udid = AnswerSearchV1.getUdid();
		System.arraycopy(udid, 0, result, pos, udid.length);
		pos = 12 + i;
		if (lSize > 0) {
			System.arraycopy(TransferFactory.makeByte4FromInt(lSize), 0, result, pos, 4);
			pos+=4;
			System.arraycopy(lName.getBytes(), 0, result, pos, lSize);
			i = 56 + lName.length();
		}
		return result;
	}
	
	/**
	 * Closing the socket, streams and server socket makes a read or accept blocked in run throw,
	 * so the loop reaches the stop check.
	 */
	public void destroy() {
		stop = true;
		try {
			TP4Parser.abortParse();
			XMLParser.abortParse();

		} catch (Exception e) {
			Log.d(TAG, Log.getStackTraceString(e));
		}
		if (this.socket != null) {
			try {
				this.socket.close();
				in.close();
				out.close();
			} catch (Exception e) {
				Log.d(TAG, Log.getStackTraceString(e));
			}
		}
		if (this.serverSocket != null) {
			try {
				this.serverSocket.close();
			} catch (Exception e) {
				Log.d(TAG, Log.getStackTraceString(e));
			}
		}
	}
}
