package com.teltario.linkrim;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import com.teltario.linkrim.service.PCLinkManagerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part, as Android does it on the phones this app is made for: the device's state,
 * the PC Link manager service, and LinkRimService created and handed to bindService.
 */
class LinkRimHost {
    static final ComponentName MANAGER = new ComponentName("com.teltario.linkrim.service",
            "com.teltario.linkrim.service.PCLinkManagerService");
    static final String OTHER_KEYBOARD = "com.android.inputmethod.latin/.LatinIME";

    final Application app = RuntimeEnvironment.getApplication();
    final PCLinkManagerService manager = new PCLinkManagerService(app);
    ServiceController<LinkRimService> service;

    LinkRimHost() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), "default_input_method", OTHER_KEYBOARD);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);

        PackageInfo managerPackage = new PackageInfo();
        managerPackage.packageName = MANAGER.getPackageName();
        managerPackage.applicationInfo = new ApplicationInfo();
        managerPackage.applicationInfo.packageName = MANAGER.getPackageName();
        shadowOf(app.getPackageManager()).installPackage(managerPackage);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.teltario.linkrim.service.PCLinkManagerService").setComponent(MANAGER), MANAGER, manager);
    }

    LinkRimService startService() {
        service = Robolectric.buildService(LinkRimService.class).create();
        Intent intent = new Intent(app, LinkRimService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.get().onBind(intent));
        return service.get();
    }

    void stopService() {
        if (service != null) {
            // the messages that the screens sent are handled on the service's own thread first
            shadowOf(service.get().serviceHandler.getLooper()).idle();
            service.destroy();
            service = null;
        }
    }

    /** Runs the main looper for the given time, the clock going with it. */
    static void run(long millis) throws InterruptedException {
        for (long i = 0; i < millis; i += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Runs the main looper until the condition holds; false after 10 seconds. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
