package com.weltero.tpcontrol.intercom;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Sends intercom packets over a UDP socket to one fixed address and port.
 */
public class ISocket {
	private final DatagramSocket socket;
	private final InetAddress inetAddress;
	private final int port;

	public ISocket(DatagramSocket socket, InetAddress inetAddress, int port) {
		this.socket = socket;
		this.inetAddress = inetAddress;
		this.port = port;
	}

	/**
	 * Sends the packet's header and payload (its first getLength() bytes) as one datagram.
	 */
	public void send(IPacket packet) throws IOException {
		socket.send(new DatagramPacket(packet.getPacket(), packet.getLength(), inetAddress, port));
	}

	public void close() {
		socket.close();
	}
}
