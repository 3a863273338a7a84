/*
 * Runs the PC link server: it binds port 9987, accepts one client at a time and reads that
 * client's frames until the channel goes inactive. A frame is one type byte followed, except for
 * type 255, type 254 and end of stream, by a 4-byte length and that many payload bytes. The type
 * decides how the payload updates channel fields, SharedPreferences, counters or broadcasts. It
 * shares connectionAllowed with NotificationChannelReceiver, which sets it once the PC is allowed.
 * After each client it closes and clears the socket and broadcasts a disconnect, and when the
 * accept loop ends it destroys the channel.
 */
package com.teltario.linkrim;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.teltario.linkrim.pclink.BitmapUtils;
import com.teltario.linkrim.pclink.ReflectionHelper;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;

class ServerAcceptRunnable implements Runnable {
    private static final String TAG = "NotificationChannel";

    final NotificationChannel channel;

    ServerAcceptRunnable(NotificationChannel channel) {
        this.channel = channel;
    }

    @Override
    public void run() {
        Log.i(TAG, "accepting clients");
        try {
            // A server socket still bound from an earlier run is closed first, so that port 9987
            // can be bound again.
            if ( (channel.serverSocket != null) && channel.serverSocket.isBound() ) {
                Log.w(TAG, "mServer is bound, let it disconnect");
                channel.serverSocket.close();
            }
            channel.serverSocket = new ServerSocket();
            // Address reuse must be set before bind to take effect; it lets the port be rebound
            // while old connections are still closing.
            channel.serverSocket.setReuseAddress(true);
            channel.serverSocket.bind(new
                InetSocketAddress(9987));
            Log.d(TAG, "mServer = " + channel.serverSocket);

            SharedPreferences preferences = channel.mContext.getSharedPreferences(
                "com.teltario.linkrim", Context.MODE_PRIVATE);
            // One editor serves the whole thread, and each change below is committed at once.
            SharedPreferences.Editor editor = preferences.edit();

            while (channel.mActive) {
                Log.d(TAG, "mService accept()ing");
                // accept blocks until a PC connects; because the inner loop runs before the next
                // accept, only one client is served at a time.
                channel.socket = channel.serverSocket.accept();
                // Each new client starts as not allowed, whatever the previous client was.
                channel.connectionAllowed = false;

                try {
                    // A read timeout outside suspend mode ends the whole thread, not just this
                    // client.
                    channel.socket.setSoTimeout(channel.timeoutMillis);
                    Log.d(TAG, "mClient = " + channel.socket);
                    channel.mOutput = channel.socket.getOutputStream();
                    channel.inputStream = new DataInputStream(channel.socket.getInputStream());
                    if (channel.mOutput == null) {
                        Log.w(TAG, "NetworkThread: output stream is null");
                    }

                    Log.w(TAG, "Start real notification thead.");
                    while(channel.mActive) {
                        try {
                            if(channel.inputStream != null) {
                                // read returns one unsigned byte from 0 to 255, or -1 at end of
                                // stream.
                                int type = channel.inputStream.read();
                                Log.d(TAG, "data type: " + type);
                                if (type == 255) {
                                    // Type 255 stops the channel: both loops end, this client is
                                    // cleaned up and the channel is destroyed.
                                    channel.mActive = false;
                                    break;
                                }
                                if (type == -1) { // end of stream
                                    // At end of stream, waits half a second and drops this client
                                    // so that the outer loop can accept a new one.
                                    Thread.sleep(500);
                                    break;
                                }
                                if (type == 254) {
                                    // nothing to do for this type
                                    continue;
                                }

                                // Every other type carries a length prefix; a short stream makes
                                // readFully throw EOFException, an IOException that drops this
                                // client.
                                byte[] length = new byte[4];
                                channel.inputStream.readFully(length, 0, 4);
                                int l = BitmapUtils.bytesToInt(length);
                                // A negative or oversized length is refused before any allocation,
                                // which also drops this client through the IOException handler.
                                if (l < 0 || l > FileSenderThread.MAX_FRAME_LENGTH) {
                                    throw new IOException("frame length out of range: " + l);
                                }
                                // The payload is read even for frames that will be ignored, so the
                                // next read still starts on a type byte.
                                byte[] data = new byte[l];
                                channel.inputStream.readFully(data);
                                // until the user or the trust list allows the PC, only its name and id are taken
                                if (!channel.connectionAllowed && type != 80 && type != 81) {
                                    Log.w(TAG, "PC not allowed yet, data type ignored: " + type);
                                    continue;
                                }

                                // Types with no case pass through the switch unhandled, with their
                                // payloads already consumed.
                                switch (type) {
                                    case 80:
                                        // Kept for the confirm dialog shown when the id arrives,
                                        // so the PC must send its name before its id.
                                        channel.remoteName = new String (data, "UTF-8");
                                        Log.d(TAG, "Receive PC Name" + channel.remoteName);
                                        break;
                                    case 81:
                                    channel.remoteId = new String (data, "UTF-8");
                                    Log.d(TAG, "Receive PC ID" + channel.remoteId);
                                    // NotificationChannelReceiver handles this action by writing
                                    // the platform state to the PC under code 85.
                                    Intent intent = new Intent("com.teltario.linkrim.action.ACTION_SEND_NOTIFICATION_FIRST_TO_PC");
                                    channel.mContext.sendBroadcast(intent);
                                    // The dialog appears only if a non-empty name was received
                                    // earlier.
                                    if (channel.remoteName != null && !channel.remoteName.equals("")) {
                                        Log.d(TAG, "Show Enable notification connect dialog");
                                        ReflectionHelper.showNotificationConfirm(channel.mContext, channel.remoteName, channel.remoteId);
                                    }
                                    break;
                                    case 64:
                                        channel.sendAppIcon( new String(data, "UTF-8") );
                                        break;
                                    case 241:
                                        Log.v(TAG, "suspend mode enter");
                                        // From now on, read timeouts are ignored instead of ending
                                        // the thread.
                                        channel.suspendMode = true;
                                        break;
                                    case 7:
                                        // user clicked a notification on PC
                                        editor.putBoolean("com.teltario.linkrim.action.notification.feedback", true);
                                        editor.commit();

                                        // Type 7 runs past its length: after the package-name
                                        // payload come two more 4-byte values, the notification id
                                        // and the action index, read straight from the stream.
                                        String packagename = new String(data, "UTF-8"); // package name
                                        // The 4-byte buffer is reused for both values.
                                        data = new byte[4];
                                        channel.inputStream.readFully(data, 0, 4);
                                        int id = BitmapUtils.bytesToInt(data); // id
                                        channel.inputStream.readFully(data, 0, 4);
                                        int index = BitmapUtils.bytesToInt(data); // action index
                                        Log.d(TAG, "notification click: " + packagename + ", index: " + index);

                                        // The click is forwarded only when a PCLink manager is
                                        // present, though the preference flag above is set either
                                        // way.
                                        if (channel.hasPCLinkManager) {
                                            Intent clickIntent = new Intent("com.teltario.linkrim.action.DIMISS_KEYGUARD");
                                            clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            clickIntent.putExtra("com.teltario.linkrim.action.notification.feedback",
                                                "com.teltario.linkrim.action.notification.feedback");
                                            clickIntent.putExtra("com.teltario.linkrim.extra.notification.packagename", packagename);
                                            clickIntent.putExtra("com.teltario.linkrim.extra.notification.id", id);
                                            clickIntent.putExtra("com.teltario.linkrim.extra.notification.action.index", index);
                                            Intent feedbackIntent = new Intent("com.teltario.linkrim.action.notification.feedback");
                                            // Only the extras of clickIntent are used; they are
                                            // copied into the feedback broadcast, from which
                                            // NotificationFeedbackReceiver reads the package name,
                                            // id and action index.
                                            feedbackIntent.putExtras(clickIntent);

                                            channel.mContext.sendBroadcast(feedbackIntent);
                                        }
                                        break;
                                    case 11:
                                        editor.putBoolean("com.teltario.linkrim.action.notification.feedback", true);
                                        editor.commit();
                                        // Sent without extras, so NotificationFeedbackReceiver
                                        // finds no package name and just expands the notification
                                        // panel.
                                        Intent updateIntent = new Intent("com.teltario.linkrim.action.notification.feedback");
                                        channel.mContext.sendBroadcast(updateIntent);
                                        break;
                                    case 32:
                                    case 33:
                                        String appPackage = new String(data, "UTF-8");
                                        Log.d(TAG, appPackage + ((type == 32)? "enable" : "disable"));
                                        // Stores a per-package preference: type 32 writes true
                                        // under the package name, type 33 writes false.
                                        editor.putBoolean(appPackage, (type == 32));
                                        editor.commit();
                                        break;
                                    case 66:
                                        Log.w(TAG, "GA_PC_SUPPORT");
                                        // Only sets the flag; the payload is not read.
                                        channel.trackingEnabled = true;
                                        break;
                                    case 72:
                                        Log.w(TAG, "START_RECORDING");
                                        channel.startRecording();
                                        break;
                                    case 73:
                                        Log.w(TAG, "STOP_RECORDING");
                                        try {
                                            // The payload is a decimal number in text; if it does
                                            // not parse, nothing is logged, but recording still
                                            // stops.
                                            int length_time = Integer.parseInt( new String(data, "UTF-8") );
                                            if (channel.usageReporter != null) {
                                                channel.usageReporter.logRecordingTime(channel.mContext, length_time);
                                            }
                                        } catch (NumberFormatException e) {
                                            e.printStackTrace();
                                        }
                                        channel.stopRecording();
                                        break;
                                    case 67:
                                        // Types 67 and 68 only raise counters; their payloads are
                                        // not read.
                                        channel.fileTransferCount++;
                                        Log.w(TAG, "GA: FILETRANSFER");
                                        break;
                                    case 68:
                                        channel.displayOffCount++;
                                        Log.w(TAG, "GA: SWITCH_DISPLAY");
                                        break;
                                    case 69:
                                        String launchedPackage = new String(data, "UTF-8");
                                        Log.w(TAG, "GA_launch_app :" + launchedPackage);
                                        // Counts launches per package: the first launch stores 1
                                        // and each later one adds 1, so a third launch stores 3.
                                        int numObj =  1;
                                        if(channel.launchCounts.containsKey(launchedPackage)) {
                                            numObj = channel.launchCounts.get(launchedPackage).intValue() + 1;
                                        }
                                        channel.launchCounts.put(launchedPackage, numObj);
                                        break;
                                    case 70:
                                        String blockedPackage = new String(data, "UTF-8");
                                        Log.w(TAG, "GA_block_app :" + blockedPackage);
                                        // Types 70 and 71 are reported only when a usage reporter
                                        // exists.
                                        if (channel.usageReporter != null) {
                                            channel.usageReporter.logEvent(channel.mContext, "Blocked Apps", blockedPackage, null, null);
                                        }
                                        break;
                                    case 71:
                                        String version = new String(data, "UTF-8");
                                        Log.w(TAG, "GA_OS_VERSION :" + version);
                                        if (channel.usageReporter != null) {
                                            channel.usageReporter.logEvent(channel.mContext, "OS Version", version, null, null);
                                        }
                                        break;
                                }
                            }
                        } catch (SocketTimeoutException e) {
                            // In suspend mode a timeout just starts another read; otherwise it is
                            // rethrown to the outer handler, which ends the thread.
                            if (channel.suspendMode == false) {
                                Log.v(TAG, "SocketTimeoutException at NOT suspend mode, throw");
                                throw e;
                            }
                            Log.v(TAG, "SocketTimeoutException at suspend mode, ignore");
                        }
                    }
                } catch (SocketTimeoutException e) {
                    // Caught before IOException because it is a subclass of it; the break leaves
                    // the accept loop, skipping this client's cleanup below and going straight to
                    // destroy.
                    Log.v(TAG, "SocketTimeoutException at mInput.read");
                    e.printStackTrace();
                    break; // terminate this thread.
                } catch (IOException e) {
                    // Any other I/O failure, including a bad frame length, drops only this client;
                    // the accept loop continues while the channel is active.
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    // Thrown by the half-second sleep at end of stream.
                    e.printStackTrace();
                }


                try {
                    // Closes and clears the connection so other code sees no client, then reports
                    // the disconnect for this client.
                    if (channel.socket != null) channel.socket.close();
                    if (channel.mOutput != null) channel.mOutput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                channel.mOutput = null;
                channel.socket = null;
                channel.sendDisconnectBroadcast();

            } // mActive

        } catch (SocketTimeoutException e) {
            // Failures while binding or accepting end the thread here.
            Log.v(TAG, "SocketTimeoutException at mServer.accept");
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached whenever the accept loop ends; after a type 255 frame the disconnect broadcast
        // is therefore sent twice, once for the client and once here.
        channel.destroy();
        channel.sendDisconnectBroadcast();
        Log.i(TAG, "End of thread.");
    }
}
