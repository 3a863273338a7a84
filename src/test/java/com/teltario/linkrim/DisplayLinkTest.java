package com.teltario.linkrim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.teltario.linkrim.pclink.FeatureInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The display link on 5577, the display connecting and disconnecting, the disconnect, the screen-off countdown. */
@RunWith(RobolectricTestRunner.class)
public class DisplayLinkTest {
    private static final String TRUSTED = "PC_NAME:Office:PC_ID:id1:NOTI_FIRST";
    private static final String UNTRUSTED = "PC_NAME:Lab:PC_ID:id2:NOTI_FIRST";
    private static final String LINKRIM_KEYBOARD = "com.teltario.linkrim/.softkeyboard.SoftKeyboard";

    private final LinkRimHost host;
    private final List<Integer> screen = new CopyOnWriteArrayList<>();

    public DisplayLinkTest() throws Exception {
        host = new LinkRimHost();
    }

    @After
    public void tearDown() {
        host.stopService();
    }

    @Test
    public void trustedPcConnectsAtOnceAndGetsSetup() throws Exception {
        startService("id1");
        try (Pc pc = new Pc(5577, false)) {
            pc.sendLine(TRUSTED);
            Point size = new Point();
            ((WindowManager) host.app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
            List<String> setup = readSetup(pc);
            assertEquals("SETUP", setup.get(0));
            assertEquals("Display-width: " + Math.max(size.x, size.y), setup.get(1));
            assertEquals("Display-height: " + Math.min(size.x, size.y), setup.get(2));
            assertTrue(setup.get(3), setup.get(3).matches("Screen-inches: \\d+[.,]\\d\\d"));
            assertEquals("Orientation: 1", setup.get(4));
            assertEquals("HasHardwareKey: 1", setup.get(5));
            assertEquals("Supported-features: " + (FeatureInfo.getSupportedFeatures() | host.manager.getSupportedFeatures()),
                    setup.get(6));
            assertEquals("IsTrusted: 1", setup.get(7));
            assertEquals(8, setup.size());
        }
        Intent connecting = shadowOf(host.app).getNextStartedActivity();
        assertEquals(ConnectingDialog.class.getName(), connecting.getComponent().getClassName());
    }

    @Test
    public void untrustedPcIsAskedThenRefusedOrAllowedIntoTrustList() throws Exception {
        startService();
        try (Pc pc = new Pc(5577, false)) {
            pc.sendLine(UNTRUSTED);
            ActivityController<ConfirmConnectionDialog> dialog = confirmDialog();
            assertTrue(((TextView) dialog.get().findViewById(R.id.dialog_description)).getText().toString().contains("Lab"));
            dialog.get().findViewById(R.id.dont_allow).performClick();
            assertTrue(dialog.get().isFinishing());
            dialog.destroy();
            assertEquals("CANCEL", readLine(pc));
        }
        assertNull(prefs().getStringSet("trustlistid", null));

        try (Pc pc = new Pc(5577, false)) {
            pc.sendLine(UNTRUSTED);
            ActivityController<ConfirmConnectionDialog> dialog = confirmDialog();
            assertTrue(((CheckBox) dialog.get().findViewById(R.id.add_trustlist_checkbox)).isChecked());
            dialog.get().findViewById(R.id.confirm).performClick();
            assertTrue(dialog.get().isFinishing());
            dialog.destroy();
            List<String> setup = readSetup(pc);
            assertEquals("SETUP", setup.get(0));
            assertEquals("IsTrusted: 1", setup.get(setup.size() - 1));
        }
        assertEquals(Collections.singleton("Lab"), prefs().getStringSet("trustlist", null));
        assertEquals(Collections.singleton("id2"), prefs().getStringSet("trustlistid", null));
    }

    @Test
    public void pcFeaturesCloseDialogAndMissingNameAreObeyed() throws Exception {
        LinkRimService service = startService();
        // a PC that closes without a line ends its reader
        new Pc(5577, false).close();
        assertTrue(LinkRimHost.await(() -> service.clientDataThread != null && !service.clientDataThread.isAlive()));
        try (Pc pc = new Pc(5577, false)) {
            pc.sendLine(UNTRUSTED);
            ActivityController<ConfirmConnectionDialog> dialog = confirmDialog();
            try (Pc again = new Pc(5577, false)) {
                again.sendLine("RX_FEATURES:3");
                assertTrue(LinkRimHost.await(() -> service.rxFeatures == 3));
                again.sendLine("CLOSE_DIALOG");
                assertTrue(LinkRimHost.await(() -> dialog.get().isFinishing()));
            }
            dialog.destroy();
        }
        try (Pc old = new Pc(5577, false)) {
            old.sendLine("PC_NAME:Old");
            assertTrue(LinkRimHost.await(() -> ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().isShowing()));
            assertEquals(host.app.getString(R.string.update_version_content),
                    ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        }
    }

    @Test
    public void displayConnectedThenDisconnected() throws Exception {
        LinkRimService service = startService("id1");
        prefs().edit().putInt("number_of_connections", 5).commit();
        registerScreen(service);
        try (Pc pc = new Pc(5577, false)) {
            pc.sendLine(TRUSTED);
            readSetup(pc);
            ActivityController<ConnectingDialog> connecting = Robolectric.buildActivity(ConnectingDialog.class,
                    shadowOf(host.app).getNextStartedActivity()).setup();

            host.app.sendBroadcast(new Intent("android.hardware.display.action.USB_DISPLAY_CONNECTED"));
            assertTrue(LinkRimHost.await(() -> screen.contains(32)));
            assertTrue(connecting.get().isFinishing());
            connecting.destroy();
            assertEquals(Arrays.asList(36, 35, 32), screen);
            assertNotNull(shadowOf(service).getLastForegroundNotification());
            assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
            assertEquals(LINKRIM_KEYBOARD, Settings.Secure.getString(host.app.getContentResolver(), "default_input_method"));
            try (Pc clipboard = new Pc(9989, false)) {
                assertEquals(96, clipboard.read().type);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            Runnable poll = ReflectionHelpers.getField(service, "pullRunnable");
            assertTrue(LinkRimHost.await(() -> Integer.valueOf(1).equals(service.keyCounts.get(host.app.getPackageName()))
                    && service.pullHandler.hasCallbacks(poll)));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertTrue(LinkRimHost.await(() -> Integer.valueOf(2).equals(service.keyCounts.get(host.app.getPackageName()))));

            host.app.sendBroadcast(new Intent("android.hardware.display.action.USB_DISPLAY_DISCONNECTED"));
            assertTrue(LinkRimHost.await(() -> screen.contains(33)));
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
            assertEquals(LinkRimHost.OTHER_KEYBOARD,
                    Settings.Secure.getString(host.app.getContentResolver(), "default_input_method"));
            Dialog rating = ShadowDialog.getLatestDialog();
            assertTrue(rating.isShowing());
            assertEquals(host.app.getString(R.string.rate_us_content),
                    ((TextView) rating.findViewById(android.R.id.message)).getText().toString());
        }
        try (Pc again = new Pc(5577, false)) {
            again.sendLine(TRUSTED);
            assertEquals("SETUP", readSetup(again).get(0));
        }
    }

    @Test
    public void disconnectPcLinkStopsLinksAndListensAgain() throws Exception {
        LinkRimService service = startService("id1");
        registerScreen(service);
        try (Pc pc = connectPcLink(service)) {
            NotificationChannel link = service.notificationChannel;
            assertNotNull(service.fileChannel);
            screen.clear();
            host.app.sendBroadcast(new Intent("com.teltario.linkrim.action.DISCONNECT_PCLINK"));
            assertTrue(LinkRimHost.await(() -> screen.contains(36)));
            assertEquals(0xff, pc.in.read());
            assertEquals(LinkRimService.State.INITIALIZED, service.connectionState);
            assertNull(service.fileChannel);
            assertTrue(shadowOf(service).isForegroundStopped());
            assertEquals(host.app.getString(R.string.disconnected_message), ShadowToast.getTextOfLatestToast());
            assertNotSame(link, service.notificationChannel);
        }
        try (Pc again = connectPcLink(service)) {
            assertEquals(LinkRimService.State.CONNECTED, service.connectionState);
        }
    }

    @Test
    public void pcClosingUsbUnpluggedWifiLostAndCancelDisconnectToo() throws Exception {
        LinkRimService service = startService("id1");
        registerScreen(service);

        connectPcLink(service).close();
        assertDisconnected(service);

        try (Pc link = connectPcLink(service); Pc display = connectDisplay(service, false)) {
            host.app.sendBroadcast(new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", false));
            assertDisconnected(service);
        }

        try (Pc link = connectPcLink(service); Pc display = connectDisplay(service, true)) {
            NetworkInfo lost = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, 1, 0, false,
                    NetworkInfo.State.DISCONNECTED);
            host.app.sendBroadcast(new Intent("android.net.wifi.STATE_CHANGE").putExtra("networkInfo", lost));
            assertDisconnected(service);
        }

        try (Pc link = connectPcLink(service)) {
            shadowOf(host.app).clearNextStartedActivities();
            try (Pc display = connectDisplay(service, false)) {
                ActivityController<ConnectingDialog> connecting = Robolectric.buildActivity(ConnectingDialog.class,
                        shadowOf(host.app).getNextStartedActivity()).setup();
                connecting.get().findViewById(R.id.cancel).performClick();
                assertDisconnected(service);
                connecting.destroy();
            }
        }
    }

    @Test
    public void screenOffCountdownTurnsScreenOffUnlessKeptOn() throws Exception {
        LinkRimService service = startService();
        service.showScreenOffCountdown();
        Dialog countdown = ShadowDialog.getLatestDialog();
        assertEquals(host.app.getString(R.string.screen_off_countdown_text, 7),
                ((TextView) countdown.findViewById(R.id.countdown_text)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(screenTurnedOff());
        assertTrue(countdown.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(screenTurnedOff());
        assertFalse(countdown.isShowing());

        shadowOf(host.app).clearBroadcastIntents();
        service.showScreenOffCountdown();
        Dialog kept = ShadowDialog.getLatestDialog();
        kept.findViewById(R.id.keep_screen_on).performClick();
        assertFalse(kept.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertFalse(screenTurnedOff());
    }

    private LinkRimService startService(String... trustedIds) {
        SharedPreferences.Editor editor = prefs().edit().putBoolean("auto_start_listening", true);
        if (trustedIds.length > 0) {
            editor.putStringSet("trustlistid", new HashSet<>(Arrays.asList(trustedIds)));
        }
        editor.commit();
        return host.startService();
    }

    private SharedPreferences prefs() {
        return host.app.getSharedPreferences("com.teltario.linkrim", 0);
    }

    /** The main screen registers with the service (message 1) and keeps what it is told. */
    private void registerScreen(LinkRimService service) throws Exception {
        Message register = Message.obtain(null, 1);
        register.replyTo = new Messenger(new Handler(Looper.getMainLooper(), message -> screen.add(message.what)));
        new Messenger(service.serviceHandler).send(register);
        assertTrue(LinkRimHost.await(() -> screen.contains(36)));
    }

    /** The PC connects the notification link as a trusted PC, until the service is CONNECTED. */
    private Pc connectPcLink(LinkRimService service) throws Exception {
        Pc pc = new Pc(9987, false);
        pc.send(80, "Office");
        pc.send(81, "id1");
        assertTrue(LinkRimHost.await(() -> service.connectionState == LinkRimService.State.CONNECTED));
        pc.readUntil(86);
        return pc;
    }

    /** With the notification link connected, the PC connects the display over USB or Wi-Fi. */
    private Pc connectDisplay(LinkRimService service, boolean wifi) throws Exception {
        Pc pc = new Pc(5577, wifi);
        assertEquals("SETUP", readSetup(pc).get(0));
        LinkRimService.Interface expected = wifi ? LinkRimService.Interface.WIFI : LinkRimService.Interface.USB;
        assertTrue(LinkRimHost.await(() -> service.interfaceType == expected));
        return pc;
    }

    private void assertDisconnected(LinkRimService service) throws Exception {
        int toasts = ShadowToast.shownToastCount();
        screen.clear();
        assertTrue(LinkRimHost.await(() -> screen.contains(36)));
        assertEquals(LinkRimService.State.INITIALIZED, service.connectionState);
        assertTrue(ShadowToast.shownToastCount() > toasts);
        assertEquals(host.app.getString(R.string.disconnected_message), ShadowToast.getTextOfLatestToast());
    }

    private ActivityController<ConfirmConnectionDialog> confirmDialog() throws Exception {
        assertTrue(LinkRimHost.await(() -> shadowOf(host.app).peekNextStartedActivity() != null));
        Intent ask = shadowOf(host.app).getNextStartedActivity();
        assertEquals("com.teltario.linkrim.action.SHOW_WIRELESS_CONFIRM_DIALOG", ask.getAction());
        return Robolectric.buildActivity(ConfirmConnectionDialog.class, ask).setup();
    }

    private boolean screenTurnedOff() {
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if ("com.teltario.linkrim.action.TURN_OFF_SCREEN".equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /** Reads the PC's lines up to a blank line, letting the phone's main thread run meanwhile. */
    private static List<String> readSetup(Pc pc) throws Exception {
        List<String> lines = new ArrayList<>();
        for (String line = readLine(pc); !line.isEmpty(); line = readLine(pc)) {
            lines.add(line);
        }
        return lines;
    }

    @SuppressWarnings("deprecation")
    private static String readLine(Pc pc) throws Exception {
        assertTrue(LinkRimHost.await(() -> {
            try {
                return pc.in.available() > 0;
            } catch (IOException e) {
                return true;
            }
        }));
        return pc.in.readLine();
    }
}
