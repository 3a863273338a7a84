/*
 * Announces this device on the local network over UDP until the thread is interrupted. The
 * constructor builds the announce payload once, from the device model and an id kept in
 * preferences. Each pass of run() then finds a base IPv4 address and sends the payload to port
 * 9986. It sends to each address SubnetInfo lists for the subnet plus that subnet's broadcast
 * address, or, when no netmask string is available, to every last-octet value on the base address.
 * It then sleeps one second. One socket is created lazily, reused across passes and closed when
 * the loop ends. A send failure for one address is logged and the remaining addresses are still
 * tried.
 */
package com.teltario.linkrim;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.teltario.linkrim.pclink.SubnetInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.UUID;

public class DeviceBroadcastThread extends Thread {

    // Device base info
    private Context mContext = null;

    // Announce Thread
    private DatagramSocket socket = null;
    /**
     * UTF-8 bytes of the announce text, built once in the constructor and reused for every
     * datagram.
     */
    private byte[] announcePacketData = null;
    /**
     * Holds the id last read from or written to preferences by getOrCreateUuid.
     */
    private String uuid = null;

    DeviceBroadcastThread(Context context) {
        mContext = context;
        // The payload must be ready before run() starts, because run() reads announcePacketData on
        // every send.
        buildAnnouncePacket();
    }

    private void buildAnnouncePacket() {
        String tail = "END";
        String head = "PC Link ";

        String model = Build.MODEL;
        // Example: for a model string M1 the text is "PC Link M1 END " followed by the id.
        String deviceName = head + model + ' ' + tail + ' ' + getOrCreateUuid();
        try {
            announcePacketData = deviceName.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default charset. Java requires UTF-8 to be available, so
            // this branch is not expected to run.
            announcePacketData = deviceName.getBytes();
            e.printStackTrace();
        }
    }

    private String getOrCreateUuid() {
        SharedPreferences config = mContext.getSharedPreferences("com.teltario.linkrim",
                Context.MODE_PRIVATE);
        // The id lives under "uuid" in the app's private preferences, so the same id is announced
        // across restarts. A new random id is made only when none is stored.
        uuid = config.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = config.edit();
            editor.putString("uuid", uuid);
            // commit() writes synchronously, so the id is persisted before the first announce uses
            // it.
            editor.commit();
        }
        return uuid;
    }

    // Base on device connect network type to select broadcast address
    byte[] getBroadcastAddress() throws SocketException {

        // Returns four bytes with the first octet at index 0, which run() uses as the base for its
        // targets. It returns null when Wi-Fi is on but not connected, when DHCP info is missing,
        // or when wlan0 has no IPv4 address.
        ConnectivityManager mConnectivity = (ConnectivityManager) mContext.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        WifiManager wifiMgr = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

        byte[] broadcast;
        if (wifiMgr.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
            // Wi-Fi enable
            NetworkInfo wifiNi = mConnectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // Wi-Fi that is switched on but not connected yields null, and run() then sends
            // nothing on that pass.
            if (wifiNi == null || wifiNi.isConnected() == false) {
                return null;
            }
            DhcpInfo dhcp = wifiMgr.getDhcpInfo();
            if (dhcp == null) {
                return null;
            }
            int broadcastAddr = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
            broadcast = new byte[4];
            // the bytes are taken from the device's own address
            for (int k = 0; k < 4; k++) {
                // DhcpInfo keeps the first octet in the low byte, so shifting by 0, 8, 16 and 24
                // fills the array in dotted order. For example, 0x0501A8C0 gives 192.168.1.5.
                broadcast[k] = (byte) ((dhcp.ipAddress >> k * 8) & 0xFF);
            }
        } else {
            broadcast = null;
            // Wi-Fi disable
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // Only an interface named wlan0 (compared case-insensitively) is examined; every other
            // interface is skipped.
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (!"wlan0".equalsIgnoreCase(networkInterface.getName()))
                    continue;

                for (Enumeration<InetAddress> enumIpAddr = networkInterface.getInetAddresses(); enumIpAddr
                        .hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    byte[] inB = inetAddress.getAddress();
                    // IPv6 addresses (16 bytes) are skipped, and the first IPv4 address found is
                    // used.
                    if (inB.length != 4)
                        continue;
                    inB[3] = (byte) 0xFF;
                    return inB;
                }
            }
        }

        // Reached with the DHCP-derived bytes on the Wi-Fi path, or with null when no wlan0 IPv4
        // address was found.
        return broadcast;
    }

    @Override
    public void run() {

        Log.d("DeviceBroadcastThread", "broadcast thread start...");
        // Each pass sends one round of announces and then sleeps. An interrupt ends the loop,
        // either through this flag check or through InterruptedException from sleep.
        while (!Thread.currentThread().isInterrupted()) {

            DatagramPacket packet;
            try {
                // The socket has no fixed local port and is kept across passes; it is recreated
                // only if it was closed.
                if (socket == null || socket.isClosed()) {
                    socket = new DatagramSocket();
                    Log.d("DeviceBroadcastThread", "new socket");
                }

                byte[] broadcastAddr = getBroadcastAddress();
                int host = SubnetInfo.getIpAddress(mContext);
                String hostAddr = String.format("%d.%d.%d.%d", (host & 0xff),
                        (host >> 8 & 0xff), (host >> 16 & 0xff),
                        (host >> 24 & 0xff));
                short prefixLength = SubnetInfo.getPrefixLength(mContext);
                // Prefixes shorter than 22 are raised to 22, so the range handed to SubnetInfo is
                // never wider than a /22 (1024 addresses).
                if (prefixLength < 22) {
                    prefixLength = 22;
                }
                // A null netmask string sends control to the fallback below, which walks the last
                // octet of broadcastAddr.
                String networkCidr = SubnetInfo.prefixToNetmask(prefixLength);
                Log.d("DeviceBroadcastThread",
                        "Sending announce from: "
                                + (broadcastAddr != null ? InetAddress.getByAddress(broadcastAddr).toString() : null)
                                + "/" + prefixLength);

                // A pass with no base address sends nothing, but it still sleeps and tries again
                // on the next pass.
                if (broadcastAddr != null) {
                    if (networkCidr != null) {
                        SubnetInfo subnet = new SubnetInfo(hostAddr, networkCidr);
                        String[] addresses = subnet.getInfo().getAllAddresses();
                        String netbroadcast = subnet.getInfo().getBroadcastAddress();

                        Log.d("DeviceBroadcastThread", "[Enlarge subnet] Sending announce begin");
                        // Sends one datagram per listed address. A failure is logged with its
                        // message, and the loop continues.
                        for (int i = 0; i < addresses.length; i++) {
                            packet = new DatagramPacket(announcePacketData, announcePacketData.length,
                                    InetAddress.getByName(addresses[i]), 9986);
                            try {
                                socket.send(packet);
                            } catch (Throwable e) {
                                Log.d("DeviceBroadcastThread",
                                        "failed to Sending to " + addresses[i] + ", exception = " + e.getMessage());
                            }
                        }
                        // The subnet's broadcast address gets one more copy after the per-host
                        // sends.
                        packet = new DatagramPacket(announcePacketData, announcePacketData.length,
                                InetAddress.getByName(netbroadcast), 9986);
                        Log.d("DeviceBroadcastThread", "[Broadcast Address] broadcast to " + netbroadcast);
                        try {
                            socket.send(packet);
                        } catch (Throwable e) {
                            Log.d("DeviceBroadcastThread",
                                    "failed to Sending to " + netbroadcast + ", exception = " + e.getMessage());
                        }
                        Log.d("DeviceBroadcastThread", "[Enlarge subnet] Sending announce end");
                    } else {
                        Log.d("DeviceBroadcastThread", "Sending announce begin");
                        int deviceHost = (host >> 24 & 0xff);
                        if (broadcastAddr != null) {
                            for (int i = 1; i < 256; i++) {
                                if (i == deviceHost) continue;
                                // Overwrites only the last byte of the base array, so targets run
                                // from .1 to .255 with the first three octets kept and .0 never
                                // used. Changing the array in place is harmless because
                                // getBroadcastAddress builds a new one each pass.
                                broadcastAddr[3] = (byte) i;
                                packet = new DatagramPacket(announcePacketData, announcePacketData.length,
                                        InetAddress.getByAddress(broadcastAddr), 9986);
                                try {
                                    socket.send(packet);
                                } catch (Throwable e) {
                                    Log.d("DeviceBroadcastThread",
                                            "failed to Sending to " + i);
                                }
                            }
                        }
                        Log.d("DeviceBroadcastThread", "Sending announce end");
                    }
                }
                // This one-second pause sets how often announces repeat; an interrupt during it
                // ends the loop.
                Thread.sleep(1000);
                Log.d("DeviceBroadcastThread", "send socket");

            } catch (SocketException e) {
                e.printStackTrace();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (IOException e) {
                // all other io error
                e.printStackTrace();
            } catch (InterruptedException e) {
                // Catching the exception cleared the interrupt flag; setting it again lets the
                // while condition see it and exit.
                Thread.currentThread().interrupt();
                e.printStackTrace();
            } catch (Exception e) {
                // Any other exception, runtime errors included, also sets the interrupt flag, so
                // the thread stops after it.
                Thread.currentThread().interrupt();
                e.printStackTrace();
            }

        }

        // Releases the socket once the loop ends, and nulls the field so no later check sees a
        // stale socket.
        if (socket != null) {
            socket.close();
        }
        socket = null;

        Log.d("DeviceBroadcastThread", "broadcast thread stop...");
    }
}
