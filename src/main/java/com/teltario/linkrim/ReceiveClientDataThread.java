/*
 * Reads newline-ended, colon-separated text lines from a PC and acts on them through the
 * LinkRimService. The constructor records Wi-Fi or USB as the interface before the thread starts.
 * run then parses lines until a first name message, a close-dialog message, close() or end of
 * stream stops it.
 */
package com.teltario.linkrim;

import android.util.Log;

import com.teltario.linkrim.pclink.ReflectionHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.UnknownHostException;

class ReceiveClientDataThread extends Thread {
    private static final String TAG = "LinkRimService";

    private BufferedReader reader;
    /**
     * volatile so that close() from another thread is seen; it is checked only between lines, so a
     * blocked readLine still waits for input.
     */
    private volatile boolean mActive;
    final LinkRimService service;
    private boolean wifi;

    public ReceiveClientDataThread(LinkRimService service, InputStream inputStream, boolean wifi) {
        super();
        this.service = service;
        reader = new BufferedReader(new InputStreamReader(inputStream));
        mActive = true;
        this.wifi = wifi;
        if(this.wifi) {
            service.setInterface(LinkRimService.Interface.WIFI);
        } else {
            Log.d(TAG, "ReceiveClientDataThread setInterface USB");
            service.setInterface(LinkRimService.Interface.USB);
        }
    }

    private void parseMessage(String message) {
        Log.e(TAG, "parseMessage data:" + message);
        String[] messageArray = message.split(":");
        // The substring tests run in this order, so a line containing NAME takes the first branch
        // even when it also holds another keyword.
        if (message.indexOf("NAME") != -1) {
            // Only the first name message acts; later ones are ignored and do not stop the loop.
            if (service.pcNameReceived == false) {
                if(!message.startsWith("PC") && message.startsWith("RX"))
                    service.setInterface(LinkRimService.Interface.WIFI_RX);
                service.setRxFeatures(0);
                String name = messageArray[1];
                // For example "RX_NAME:Desk:PC_ID:7:NOTI_FIRST" gives name Desk and id 7 and
                // connects at once; otherwise message 24 goes to the service handler.
                if (message.indexOf("PC_ID") != -1 && message.indexOf("NOTI_FIRST") != -1) {
                    String pclink_id = messageArray[3];
                    ReflectionHelper.connectWirelessDisplay(service.mContext, name, pclink_id);
                } else {
                    //show dialog
                    service.serviceHandler.sendEmptyMessage(24);
                }
                service.pcNameReceived = true;
                mActive = false;
            }
        } else if (message.indexOf("RX_FEATURES") != -1) {
            service.setRxFeatures(Integer.valueOf(messageArray[1].trim()));
            Log.v(TAG, "mRxSupportedFeatures: " + service.rxFeatures);

            // "RX_FEATURES: 6" trims and parses to 6, and 6 & 4 = 4, so p2pInfo is started if it
            // exists.
            if (((service.rxFeatures & 4) != 0) &&
                    (service.p2pInfo != null)) {
                service.p2pInfo.start();
            }
        } else if (message.indexOf("CLOSE_DIALOG") != -1) {
            ReflectionHelper.closeWirelessConfirmDialog(service.mContext);
            mActive = false;
        }
    }

    public void close() {
        mActive = false;
    }

    @Override
    public void run() {
        try {
            Log.d(TAG, "ReceiveClientDataThread starts");
            while(mActive) {
                String data = reader.readLine();
                Log.i(TAG, "ReceiveClientDataThread data = " + data);
                if(data != null){
                    parseMessage(data);
                } else {
                    // the PC closed the connection
                    break;
                }
            }
        } catch(UnknownHostException e) {
            e.printStackTrace();
        } catch(IOException e) {
            e.printStackTrace();
        }
        Log.w(TAG, "End of close dialog thread");
    }
}
