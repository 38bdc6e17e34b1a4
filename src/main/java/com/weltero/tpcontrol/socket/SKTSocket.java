/*
 * Runs a TCP server thread that accepts clients on a port above 1023 and keeps their sockets so
 * text can be broadcast to all of them. The constructor binds the port; if binding fails, the
 * error is only logged and run returns at once. run loops on accept until destroy sets the stop
 * flag and closes the server socket, which makes the pending accept throw. sendMessageToClients
 * and destroy share the client list and hold its lock while iterating.
 */
package com.weltero.tpcontrol.socket;

import com.weltero.tpcontrol.utils.Logger;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SKTSocket extends Thread {
    private int socketPort;

    private ServerSocket serverSocket = null;
    /**
     * A synchronized list still needs its own lock held during iteration, so every loop over it
     * synchronizes on the list.
     */
    private List<Socket> clientList = Collections.synchronizedList(new ArrayList<Socket>());

    /**
     * Flag set when the server should stop
     */
    private boolean stop;

    /**
     * Constructor
     * @param port The port the panel listens to
     */
    public SKTSocket(int port) throws Exception {

        // Reserved ports are rejected
        if (port <= 1023) throw new Exception("Port must be > 1023");
        this.socketPort = port;
        try {
            serverSocket = new ServerSocket(socketPort);
        } catch (IOException e) {
            Logger.d(e.toString());
        }
    }

    public void run() {

        setPriority(MIN_PRIORITY);
        if (serverSocket != null) {
            while (!stop) {
                // Wait for a connection
                try {
                    final Socket socket = serverSocket.accept();
                    synchronized (clientList) {
                        clientList.add(socket);
                    }

                } catch (Exception e) {
                    Logger.d(e.toString());
                }
            }
        }
    }

    /**
     * Stops the server
     */
    public void destroy() {
        // Set before closing the server socket, so that after the blocked accept throws, the loop
        // sees the flag and exits.
        stop = true;
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (Exception e) {
                Logger.d(e.toString());
            }
        }
        synchronized (clientList) {
            for (Socket socket : clientList) {
                try {
                    socket.close();
                } catch (Exception e) {
                    Logger.d(e.toString());
                }
            }
            clientList.clear();
        }
    }

    /**
     * Writes the message bytes in the platform default charset with no delimiter added. A client
     * whose write throws SocketException is closed and dropped through the iterator, while other
     * IOExceptions are only logged and the client is kept.
     */
    public void sendMessageToClients(String message) {
        synchronized (clientList) {
            final Iterator<Socket> i = clientList.iterator();
            while (i.hasNext()) {
                final Socket socket = i.next();
                try {
                    final OutputStream os = socket.getOutputStream();
                    final BufferedOutputStream out_buff = new BufferedOutputStream(os, 1024);
                    out_buff.write(message.getBytes());
                    out_buff.flush();
                } catch (SocketException e) {
                    i.remove();
                    try {
                        socket.close();
                    } catch (IOException ce) {
                        Logger.d(ce.toString());
                    }
                } catch (IOException e) {
                    Logger.d(e.toString());
                }
            }
        }
    }
}
