/*
 * Runs a TCP listener on port 5577 and, for each accepted client, records the peer on the service
 * and branches on the service's connection state. A loopback peer counts as USB and any other
 * address as Wi-Fi. If the service is already CONNECTED, the thread sends the matching
 * display-connect message and starts the file channel; otherwise it hands the input stream to a
 * new ReceiveClientDataThread. The accept loop runs until closeConnection clears mActive, and send
 * writes to the most recently accepted client.
 */
package com.teltario.linkrim;

import android.os.Message;
import android.util.Log;

import com.teltario.linkrim.pclink.ReflectionHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

class ServerThread extends Thread {
    static final int TCP_PORT = 5577;
    private Socket clientSocket;
    private byte[] pendingBytes;
    private OutputStream mOutput = null;
    private ServerSocket serverSocket = null;
    /**
     * Volatile because closeConnection clears it from another thread while run may be blocked in
     * accept.
     */
    private volatile boolean mActive = true;
    final LinkRimService service;

    ServerThread(LinkRimService service) {
        this.service = service;
    }

    /**
     * Clearing mActive alone would not wake a blocked accept; closing serverSocket makes accept
     * throw, so run leaves through its IOException catch and stops p2pInfo. When called from this
     * thread itself the join is skipped, since waiting on itself would only stall for the full
     * second.
     */
    public void closeConnection() {
        this.mActive = false;
        ReflectionHelper.closeWirelessConfirmDialog(this.service.mContext);
        try {
            Log.i("LinkRimService", "close connection");
            if (this.serverSocket != null) {
                this.serverSocket.close();
            }
            if (this.clientSocket != null) {
                this.clientSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.serverSocket = null;
        this.clientSocket = null;
        this.pendingBytes = null;
        // the port stays taken until the accepting thread has let go of the closed socket
        if (Thread.currentThread() != this) {
            try {
                join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Encodes in the platform default charset, writes and flushes. Does nothing for a null message
     * or before any client has been accepted, and write errors are only printed.
     */
    public void send(String msg) {
        try {
            if (msg != null && this.mOutput != null) {
                this.pendingBytes = msg.getBytes();
                this.mOutput.write(this.pendingBytes);
                this.pendingBytes = null;
                this.mOutput.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        try {
            // When listening is not allowed the thread returns at once, which also skips the
            // p2pInfo stop at the end.
            if (!ReflectionHelper.isListeningAllowed(this.service.mContext)) {
                return;
            }
            ServerSocket server = new ServerSocket();
            this.serverSocket = server;
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(TCP_PORT));
            Log.d("LinkRimService", "mServer = " + server);
            while (this.mActive) {
                Log.v("LinkRimService", "accepting clients");
                this.clientSocket = server.accept();
                Log.d("LinkRimService", "mClient = " + this.clientSocket);
                this.mOutput = this.clientSocket.getOutputStream();
                // Any peer other than the loopback address is treated as a Wi-Fi connection
                boolean isRemote;
                if (this.clientSocket.getInetAddress().getHostAddress().compareTo("127.0.0.1") != 0) {
                    isRemote = true;
                } else {
                    isRemote = false;
                }
                // Reset for each client; case 23 of the message handler reads it after the 10 s
                // delay posted below for loopback clients.
                this.service.pcNameReceived = false;
                this.service.pcAddress = this.clientSocket.getInetAddress();
                this.service.createNotificationChannel(isRemote, false);
                if (this.service.connectionState == LinkRimService.State.CONNECTED) {
                    if (isRemote) {
                        this.service.serviceHandler.sendEmptyMessage(19);
                        this.service.setInterface(LinkRimService.Interface.WIFI);
                    } else {
                        this.service.serviceHandler.sendEmptyMessage(17);
                        this.service.setInterface(LinkRimService.Interface.USB);
                    }
                    this.service.startFileChannel();
                    if ((this.service.rxFeatures & 4) != 0 && this.service.p2pInfo != null) {
                        this.service.p2pInfo.start();
                    }
                    // With a connection already in place, no data thread is started for this
                    // client.
                    continue;
                }
                this.service.clientDataThread = new ReceiveClientDataThread(this.service, this.clientSocket.getInputStream(), isRemote);
                this.service.clientDataThread.start();
                if (!isRemote) {
                    // Only USB clients get the delayed message 23, which closes the data thread
                    // and, depending on pcNameReceived, closes the confirm dialog or shows the
                    // update dialog.
                    this.service.serviceHandler.sendMessageDelayed(Message.obtain(null, 23), 10000L);
                }
            }
            Log.v("LinkRimService", "exit while. close connection.");
            // closeConnection came before the bind, and closed nothing
            server.close();
            if (this.mOutput != null) {
                this.mOutput.close();
            }
            this.mOutput = null;
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (this.service.p2pInfo != null) {
            this.service.p2pInfo.stop();
        }
        Log.i("LinkRimService", "End of thread.");
    }
}
