/*
 * Runs a TCP listening socket whose accept loop runs on a background thread and adds every
 * connected client to a synchronized list. Callers can then broadcast a string to all clients.
 * setPort drives the lifecycle: a changed, allowed port closes the current listener and its
 * clients, then reopens on the new port. An AtomicBoolean, read by the accept thread and by isOn,
 * tracks whether the listener is meant to be running.
 */
package com.weltero.tpcontrol.net.socket;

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
import java.util.concurrent.atomic.AtomicBoolean;

public final class SKTSocket {
    private ServerSocket serverSocket = null;
    private Thread sktThread;
    private List<Socket> clientList = Collections.synchronizedList(new ArrayList<>());
    private AtomicBoolean isRunning = new AtomicBoolean(false);
    private int socketPort;

    /**
     * If binding fails (for example, the port is already in use), the exception is only logged. In
     * that case isRunning stays false and no thread is started.
     */
    public void openSocket(){
        try {
            this.serverSocket = new ServerSocket(this.socketPort);
            this.isRunning.set(true);
            this.sktThread = new Thread(runnable);
            this.sktThread.setPriority(Thread.MIN_PRIORITY);
            this.sktThread.start();

        } catch (IOException e) {
            Logger.d(e.toString());
        }
    }

    public void closeSocket(){
        // The flag is cleared before the server socket is closed. Closing makes the blocked
        // accept() throw, and the loop then sees false and exits. In the other order, the loop
        // would keep calling accept() on a closed socket and logging until the flag changed.
        this.isRunning.set(false);
        try {
            if(this.serverSocket != null){
                this.serverSocket.close();
            }
        }catch (IOException e){
            Logger.d(e);
        }
        try {
            if(this.sktThread != null){
                // Waits for the accept thread to finish, so no client can be added after the list
                // is cleared below.
                this.sktThread.join();
            }
        }catch (InterruptedException e){
            Logger.w(e);
        }
        // Iterating a synchronizedList needs a manual lock on the list itself.
        synchronized (this.clientList){
            for (Socket clientSocket : this.clientList){
                try {
                    clientSocket.close();
                }catch (IOException e){
                    Logger.d(e);
                }
            }
            this.clientList.clear();
        }
    }

    public void setPort(int port) {
        // Only port 0 or ports above 1023 are accepted, and only when they differ from the current
        // one. For example, setPort(80) and a repeated setPort(8080) do nothing. setPort(0) closes
        // everything and does not reopen.
        if(((port == 0)||(port > 1023))&&(this.socketPort != port)){
            this.socketPort = port;
            this.closeSocket();
            if(port != 0){
                this.openSocket();
            }
        }
    }

    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if(serverSocket != null){
                while (isRunning.get()) {
                    try {
                        // Blocks until a client connects, or until closeSocket closes the server
                        // socket and accept throws.
                        Socket clientSocket = serverSocket.accept();
                        synchronized (clientList){
                            clientList.add(clientSocket);
                        }
                    }catch (Exception e){
                        Logger.d(e.toString());
                    }
                }
            }
        }
    };

    public void sendMessageToClients(String messageString){
        // The lock is held for the whole broadcast, so accepts and closes wait until every client
        // has been written.
        synchronized (clientList){
            Iterator<Socket> clientSocketIterator = clientList.iterator();
            while(clientSocketIterator.hasNext()){
                Socket clientSocket = clientSocketIterator.next();
                try{
                    OutputStream outStream = clientSocket.getOutputStream();
                    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outStream, 1024);
                    // getBytes() encodes with the platform default charset.
                    bufferedOutputStream.write(messageString.getBytes());
                    bufferedOutputStream.flush();
                }catch (SocketException e){
                    clientSocketIterator.remove();
                    try {
                        clientSocket.close();
                    }catch (IOException closeException){
                        Logger.d(closeException);
                    }
                }catch (IOException e){
                    Logger.d(e.toString());
                }
            }
        }
    }

    public boolean isOn() {
        return this.isRunning.get();
    }
}
