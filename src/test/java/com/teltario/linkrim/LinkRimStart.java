package com.teltario.linkrim;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Starts LinkRim with Robolectric as its host: mvn -q test -Dtest=LinkRimStart [-Dseconds=60].
 * A PC on this machine can then connect to ports 5577, 9987, 9988 and 9989.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkRimStart {

    @Test
    public void start() throws Exception {
        long seconds = Long.getLong("seconds", 60);
        LinkRimHost host = new LinkRimHost();
        // A phone on Wi-Fi at 127.0.0.1, so the main screen's announcements reach a PC on this machine
        WifiManager wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_ENABLED);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f;
        dhcp.netmask = 0x000000ff;
        shadowOf(wifi).setDhcpInfo(dhcp);
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        host.startService();

        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        ActivityController<LinkRimActivity> main = Robolectric.buildActivity(LinkRimActivity.class, launch).setup();
        Intent next = shadowOf(host.app).getNextStartedActivity();
        if (next != null && next.getComponent().getClassName().equals(TutorialActivity.class.getName())) {
            // The first run opens the tutorial; the user reads it and comes back
            Robolectric.buildActivity(TutorialActivity.class, next).setup().pause().stop().destroy();
            main.pause().resume();
        }
        TextView status = (TextView) main.get().findViewById(R.id.status);
        System.out.println("LinkRim: " + status.getText());

        LinkRimHost.run(seconds * 1000);

        System.out.println("LinkRim: " + status.getText());
        main.pause().stop().destroy();
        host.stopService();
    }
}
