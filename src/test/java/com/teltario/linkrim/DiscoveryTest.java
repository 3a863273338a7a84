package com.teltario.linkrim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    private static final String ANNOUNCEMENT = "PC Link " + Build.MODEL + " END 3f1c2a9e-linkrim-test";

    private LinkRimHost host;
    private DatagramSocket pc;

    @Before
    public void setUp() throws Exception {
        host = new LinkRimHost();
        host.startService();
        WifiManager wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_ENABLED);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f;
        dhcp.netmask = 0x000000ff;
        shadowOf(wifi).setDhcpInfo(dhcp);
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        host.app.getSharedPreferences("com.teltario.linkrim", Context.MODE_PRIVATE).edit()
                .putString("uuid", "3f1c2a9e-linkrim-test")
                .putBoolean("show_tutorial", false)
                .putString("prev_version", "1.0")
                .commit();
        pc = new DatagramSocket(new InetSocketAddress("127.0.0.2", 9986));
    }

    @After
    public void tearDown() {
        pc.close();
        host.stopService();
    }

    @Test
    public void mainScreenAnnouncesUntilPausedOrFiveMinutesPass() throws Exception {
        ActivityController<LinkRimActivity> main = Robolectric.buildActivity(LinkRimActivity.class).setup();
        try {
            assertEquals(ANNOUNCEMENT, receive(5000));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(299));
            while (receive(20) != null) {
                // drains what was sent before
            }
            assertEquals(ANNOUNCEMENT, receive(5000));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(quiet());

            main.pause().stop().restart().resume();
            assertEquals(ANNOUNCEMENT, receive(5000));
            main.pause();
            assertTrue(quiet());
        } finally {
            main.pause().stop().destroy();
        }
    }

    @Test
    public void discoveryStopsOnConnectThenTrustedPcWakesItAndUntrustedIsIgnored() throws Exception {
        host.app.getSharedPreferences("com.teltario.linkrim", Context.MODE_PRIVATE).edit()
                .putStringSet("trustlist", Collections.singleton("OFFICE-PC")).commit();
        shadowOf(host.app).clearStartedServices();
        ServiceController<DiscoverService> discover = Robolectric.buildService(DiscoverService.class).create();
        try (DatagramSocket sender = new DatagramSocket(new InetSocketAddress("127.0.0.2", 0))) {
            assertEquals(new ComponentName(host.app, LinkRimService.class),
                    shadowOf(host.app).getNextStartedService().getComponent());
            assertEquals(ANNOUNCEMENT, receive(5000));
            host.app.sendBroadcast(new Intent("com.teltario.linkrim.action.PCLINK_CONNECTED"));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(quiet());

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));

            assertTrue(LinkRimHost.await(() -> discover.get().socket != null));
            shadowOf(host.app).clearStartedServices();
            send(sender, "PC Link SOMEONE-ELSES-LAPTOP END");
            assertTrue(quiet());
            assertNull(shadowOf(host.app).getNextStartedService());
            send(sender, "PC Link OFFICE-PC END");
            assertEquals(ANNOUNCEMENT, receive(5000));
            Intent started = shadowOf(host.app).getNextStartedService();
            assertEquals(new ComponentName(host.app, LinkRimService.class), started.getComponent());
            // the wake's own 10 s, set on the listening thread
            Handler handler = ReflectionHelpers.getField(discover.get(), "mHandler");
            Runnable stop = ReflectionHelpers.getField(discover.get(), "stopBroadcastTask");
            assertTrue(LinkRimHost.await(() -> handler.hasCallbacks(stop)));

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertTrue(quiet());
        } finally {
            discover.destroy();
        }
    }

    private static void send(DatagramSocket sender, String text) throws Exception {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        sender.send(new DatagramPacket(data, data.length, new InetSocketAddress("127.0.0.1", 9985)));
    }

    /** The next announcement the PC receives, null if none comes in time. */
    private String receive(int timeoutMillis) throws Exception {
        byte[] buf = new byte[1024];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        pc.setSoTimeout(timeoutMillis);
        try {
            pc.receive(packet);
        } catch (SocketTimeoutException e) {
            return null;
        }
        return new String(buf, 0, packet.getLength(), StandardCharsets.UTF_8);
    }

    /** Drains what was already sent; true when then no announcement comes for 1.5 s. */
    private boolean quiet() throws Exception {
        for (int i = 0; i < 5; i++) {
            if (receive(1500) == null) {
                return true;
            }
        }
        return false;
    }
}
