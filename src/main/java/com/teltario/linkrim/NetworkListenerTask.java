/*
 * Listens for UDP datagrams on port 9985 while the service's mActive flag is true. Each datagram
 * is decoded as UTF-8 and matched against DiscoverService.PC_LINK_PATTERN. The first capture group
 * is looked up in the "trustlist" string set in preferences, and only a match there calls
 * onPcDiscovered. The socket is kept on the service and created here on first use.
 */
package com.teltario.linkrim;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;

class NetworkListenerTask implements Runnable {
    final DiscoverService service;

    NetworkListenerTask(DiscoverService discoverService) {
        service = discoverService;
    }

    public void run() {
        Log.i("DiscoverService", "NetworkThread start");
        // Datagrams longer than 1024 bytes are cut to fit this buffer; the packet object is reused
        // for every receive.
        byte[] buf = new byte[1024];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        while (service.mActive == true) {
            try {
                if (service.socket == null) {
                    // Created once and left on the service. Because receive blocks, mActive is
                    // rechecked only after a datagram arrives or an exception is thrown.
                    service.socket = new DatagramSocket(9985);
                }
                service.socket.receive(packet);
                // Only the received length is decoded, so leftover bytes from a longer earlier
                // datagram are ignored.
                String response = new String(buf, 0, packet.getLength(), "UTF-8");
                Matcher matcher = DiscoverService.PC_LINK_PATTERN.matcher(response);
                if (matcher.find()) {
                    Set<String> pcList = service.getSharedPreferences("com.teltario.linkrim",
                            Context.MODE_PRIVATE).getStringSet("trustlist", new HashSet<String>());
                    if (pcList.contains(matcher.group(1)) != true) {
                        Log.e("DiscoverService", "PC " + matcher.group(1) + "is not in trust list");
                    } else {
                        Log.d("DiscoverService", "PC " + matcher.group(1) + "is in trust list, start broadcast");
                        service.onPcDiscovered();
                    }
                }
            } catch (SocketException e) {
                e.printStackTrace();
                // the port is taken or the socket is closed: wait before trying again
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Log.i("DiscoverService", "NetworkThread end");
    }
}
